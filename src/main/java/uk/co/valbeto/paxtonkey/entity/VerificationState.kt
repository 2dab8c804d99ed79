/*
 * Maps verification outcomes to bit flags; 0x010 is 16, 0x020 is 32, and VerificationNotRequired
 * is 0.
 */
package uk.co.valbeto.paxtonkey.entity

enum class VerificationState(val flag: Int) {
    VerificationNotRequired(0x00),
    Verified(0x01),
    VerificationInProgress(0x02),
    VerificationFailed(0x04),
    VerificationNotAvailable(0x08),
    VerificationDenied(0x010),
    VerificationCancelled(0x020);
}
