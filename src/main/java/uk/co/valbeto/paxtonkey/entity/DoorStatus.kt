/*
 * Maps door results to one-byte codes; Unrecognised is zero.
 */
package uk.co.valbeto.paxtonkey.entity

enum class DoorStatus(val data: Byte) {
    Unrecognised(0x00),
    AccessGranted(0x01),
    AccessDenied(0x02),
    VerificationRequired(0x04),
    HardwareFailure(0x08)
}
