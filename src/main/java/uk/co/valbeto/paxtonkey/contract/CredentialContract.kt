/*
 * Declares building a token from verification state, credential and randA.
 */
package uk.co.valbeto.paxtonkey.contract

import java.util.UUID

interface CredentialContract {
    fun generateToken(verificationState: Int, credential: UUID, randA: ByteArray): ByteArray
}
