// Stand-in for a BLE door reader (a device), played through Robolectric's Bluetooth shadows.
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGattServer
import uk.co.valbeto.paxtonkey.entity.BluetoothUuid

/**
 * Stand-in for a BLE door reader: plays the reader against the app's open GATT server through
 * Robolectric's Bluetooth shadows. It connects, writes a fresh random challenge (randA), checks the
 * token the app notifies against the credential it holds, writes the door status it decides and
 * disconnects. With requireVerified it only opens for a token whose state byte says verified.
 */
class DoorReaderStub(credential: UUID, private val requireVerified: Boolean = false) {

    private val credentialBytes = ByteBuffer.allocate(16)
        .putLong(credential.mostSignificantBits)
        .putLong(credential.leastSignificantBits)
        .array()
    private val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")

    /**
     * One visit of the phone. Writes the status the reader decides, or [status] as given (a faulty
     * reader), and returns the bytes written.
     */
    fun presentPhone(status: ByteArray? = null): ByteArray {
        val server = DoorReaderGattShadow.servers.last { !it.isClosed }
        val challenge = server.characteristic(BluetoothUuid.ChallengeCharacteristic.uuid)
        val statusCharacteristic = server.characteristic(BluetoothUuid.StatusCharacteristic.uuid)
        server.notifyConnection(device)
        val randA = ByteArray(8)
        SecureRandom().nextBytes(randA)
        server.notified.clear()
        server.notifyOnCharacteristicWriteRequest(device, 1, challenge, false, true, 0, randA)
        val written = status ?: byteArrayOf(decide(server.notified.singleOrNull(), randA))
        server.notifyOnCharacteristicWriteRequest(device, 2, statusCharacteristic, false, true, 0, written)
        server.notifyDisconnection(device)
        return written
    }

    /**
     * Token: state byte, version 0, the first 6 credential bytes, then the first 10 bytes of
     * HMAC-SHA256 keyed with the last 10 credential bytes over the first 6 bytes and randA.
     */
    private fun decide(token: ByteArray?, randA: ByteArray): Byte {
        val id = credentialBytes.copyOfRange(0, 6)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(credentialBytes.copyOfRange(6, 16), "HmacSHA256"))
        val expected = mac.doFinal(id + randA).copyOf(10)
        val valid = token != null && token.size == 18 && token[1] == TOKEN_VERSION &&
            token.copyOfRange(2, 8).contentEquals(id) &&
            MessageDigest.isEqual(token.copyOfRange(8, 18), expected)
        return when {
            !valid -> ACCESS_DENIED
            requireVerified && token!![0] != STATE_VERIFIED -> VERIFICATION_REQUIRED
            else -> ACCESS_GRANTED
        }
    }

    private companion object {
        const val TOKEN_VERSION: Byte = 0x00
        const val STATE_VERIFIED: Byte = 0x01
        const val ACCESS_GRANTED: Byte = 0x01
        const val ACCESS_DENIED: Byte = 0x02
        const val VERIFICATION_REQUIRED: Byte = 0x04
    }
}

/**
 * The door reader's radio: Robolectric's GATT server shadow, which also keeps what the app
 * notifies (Robolectric records no notifications). Register it with
 * `@Config(shadows = [DoorReaderGattShadow::class])`.
 */
@Implements(BluetoothGattServer::class)
class DoorReaderGattShadow : ShadowBluetoothGattServer() {

    val notified = mutableListOf<ByteArray>()

    init {
        servers.add(this)
    }

    fun characteristic(uuid: UUID): BluetoothGattCharacteristic =
        getService(BluetoothUuid.Service.uuid).getCharacteristic(uuid)

    @Suppress("DEPRECATION")
    @Implementation
    protected fun notifyCharacteristicChanged(
        device: BluetoothDevice?,
        characteristic: BluetoothGattCharacteristic,
        confirm: Boolean
    ): Boolean {
        notified.add(characteristic.value.clone())
        return true
    }

    @Implementation(minSdk = 33)
    protected fun notifyCharacteristicChanged(
        device: BluetoothDevice?,
        characteristic: BluetoothGattCharacteristic?,
        confirm: Boolean,
        value: ByteArray
    ): Int {
        notified.add(value.clone())
        return BluetoothStatusCodes.SUCCESS
    }

    companion object {
        /**
         * Every server the app opened, newest last.
         */
        val servers = mutableListOf<DoorReaderGattShadow>()
    }
}
