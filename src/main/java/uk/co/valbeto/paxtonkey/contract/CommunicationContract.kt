/*
 * Declares the Bluetooth link operations: start and stop advertising, send a token, and report
 * connection.
 */
package uk.co.valbeto.paxtonkey.contract

import android.content.Context

interface CommunicationContract {
    fun startAdvertising(ctx: Context, forceOpen: Boolean, lowPowerMode: Boolean): Boolean
    fun stopAdvertising(): Boolean
    fun notifyTokenGenerated(token: ByteArray): Boolean
    fun isConnected(): Boolean
}
