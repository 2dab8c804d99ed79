package uk.co.valbeto.paxtonkey.entity

import java.util.UUID

/**
 * The UUIDs of the door service that the app offers to readers.
 *
 * Service is a 16-bit UUID on the Bluetooth base UUID: the advertisement carries it twice (service
 * list and service data) and must stay within 31 bytes, which two 128-bit UUIDs would exceed.
 * NotificationDescriptor is the standard Client Characteristic Configuration descriptor.
 */
enum class BluetoothUuid(val uuid: UUID) {
    Service(UUID.fromString("00007c23-0000-1000-8000-00805f9b34fb")),
    ChallengeCharacteristic(UUID.fromString("24ad176f-9fb6-411f-b5ea-b7ef5177826f")),
    StatusCharacteristic(UUID.fromString("5a075045-aa4e-41f5-88c7-309c2b1299a0")),
    NotificationDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
}
