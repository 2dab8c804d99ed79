package uk.co.valbeto.paxtonkey.entity

// PLACEHOLDER (compile only) - replaced by the Bluetooth helper's version
import java.util.UUID

enum class BluetoothUuid(val uuid: UUID) {
    Service(UUID.randomUUID()),
    ChallengeCharacteristic(UUID.randomUUID()),
    StatusCharacteristic(UUID.randomUUID()),
    NotificationDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
}
