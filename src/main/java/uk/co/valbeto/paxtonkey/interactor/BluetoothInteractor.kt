/*
 * Runs a Bluetooth LE GATT server and advertiser for CommunicationContract. startAdvertising opens
 * the server only if none is open (startServer adds the service built by createService), then
 * advertises the service UUID with five bytes of service data. gattServerCallback records the
 * connected device in btDevice, passes characteristic writes to CommunicationPresenter and answers
 * each request. notifyTokenGenerated later sends a token to that device on the challenge
 * characteristic. stopAdvertising stops the advert and closes the server, so the next
 * startAdvertising opens a fresh one; bluetoothGattServer, btDevice, accessCharacteristic and
 * random are shared across these paths.
 */
package uk.co.valbeto.paxtonkey.interactor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log

import java.nio.charset.Charset
import java.security.SecureRandom
import java.util.UUID

import uk.co.valbeto.paxtonkey.contract.CommunicationContract
import uk.co.valbeto.paxtonkey.entity.BluetoothUuid
import uk.co.valbeto.paxtonkey.presenter.CommunicationPresenter

class BluetoothInteractor : CommunicationContract {
    private val tag = "BluetoothInteractor"
    private lateinit var bluetoothManager: BluetoothManager
    private var bluetoothGattServer: BluetoothGattServer? = null
    private var btDevice: BluetoothDevice? = null
    /**
     * createService overwrites this with the challenge characteristic; notifyTokenGenerated only
     * uses it once a server exists, which means createService has already run.
     */
    private var accessCharacteristic = BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0)
    /**
     * Four random bytes sent in the service data; they stay all zero until the first
     * startAdvertising fills them, then every later advert from this instance reuses them.
     */
    private var random = ByteArray(4)

    private fun createService(): BluetoothGattService {
        val service =
            BluetoothGattService(BluetoothUuid.Service.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)

        // Challenge characteristic: clients write to it, read it and subscribe to it, and
        // notifyTokenGenerated sends the token back on it.
        val callbackCharacteristic = BluetoothGattCharacteristic(
            BluetoothUuid.ChallengeCharacteristic.uuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ
        )
        // The notification descriptor lets a client subscribe; writes to it are answered in
        // onDescriptorWriteRequest.
        callbackCharacteristic.addDescriptor(
            BluetoothGattDescriptor(
                BluetoothUuid.NotificationDescriptor.uuid,
                BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ
            )
        )

        // Save the access characteristic for ease of access
        accessCharacteristic = callbackCharacteristic

        // Write-only; its writes reach CommunicationPresenter through onCharacteristicWriteRequest
        // like any other characteristic write.
        val statusCharacteristic = BluetoothGattCharacteristic(
            BluetoothUuid.StatusCharacteristic.uuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )

        service.addCharacteristic(callbackCharacteristic)
        service.addCharacteristic(statusCharacteristic)

        return service
    }

    /**
     * Only logs the outcome: startAdvertising returns true without waiting for these callbacks, so
     * a start failure does not reach the caller.
     */
    private val advertisingCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.e(tag, "Advertising onStartFailure: $errorCode")
            super.onStartFailure(errorCode)
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            Log.d(tag, "Adverts started succesfully")
            super.onStartSuccess(settingsInEffect)
        }
    }

    override fun startAdvertising(ctx: Context, forceOpen: Boolean, lowPowerMode: Boolean): Boolean {
        Log.d(tag, "Start advertising requested")
        // Fetched on every call because startServer, which may run next, reads it.
        bluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Opens a server only when none is open; stopServer sets the field to null, so a later
        // call opens a new one.
        if (bluetoothGattServer == null && !startServer(ctx)) {
            return false
        }

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val advertiser = bluetoothAdapter.bluetoothLeAdvertiser
        if(advertiser == null) {
            Log.e(tag, "Advertising could not start, advertising is not supported on this device")
            return false
        }
        // Low power advertises less often than balanced, which saves battery but makes discovery
        // slower.
        val mode = if(lowPowerMode) {
            AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
        }
        else {
            AdvertiseSettings.ADVERTISE_MODE_BALANCED
        }

        val advertisementSettings = AdvertiseSettings.Builder()
            .setAdvertiseMode(mode)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .build()

        // Fills the random bytes only while they are still all zero, so every advert from this
        // instance carries the same value.
        if (random.contentEquals(byteArrayOf(0x00, 0x00, 0x00, 0x00))) {
            SecureRandom().nextBytes(random)
        }
        // Service data is one flag byte followed by the four random bytes; for example, forceOpen
        // = true with random 0A 0B 0C 0D gives 01 0A 0B 0C 0D.
        val header: ByteArray = if (forceOpen) {
            byteArrayOf(0x01)
        } else {
            byteArrayOf(0x00)
        }
        val serviceData = header + random

        val parcelUuid = ParcelUuid(BluetoothUuid.Service.uuid)
        // The service UUID goes both in the UUID list and as the key for the service data.
        val advertisementData = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(true)
            .addServiceUuid(parcelUuid)
            .addServiceData(parcelUuid, serviceData)
            .build()

        // Passing advertisingCallback here lets stopAdvertising stop this advert by handing over
        // the same object.
        advertiser.startAdvertising(advertisementSettings, advertisementData, advertisingCallback)
        Log.d(tag, "Advertising started with $mode")
        return true
    }

    override fun stopAdvertising(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // When there is no adapter or advertiser, only the server is closed; the method returns
        // true in every case.
        val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser
        advertiser?.stopAdvertising(advertisingCallback)
        stopServer()
        return true
    }

    override fun notifyTokenGenerated(token: ByteArray): Boolean {
        if (bluetoothGattServer != null && btDevice != null) {
            // The token sits on the characteristic only for this notification and is cleared
            // afterwards, so a later read gets an empty value; false asks for a notification
            // rather than a confirmed indication.
            accessCharacteristic.value = token
            bluetoothGattServer!!.notifyCharacteristicChanged(btDevice, accessCharacteristic, false)
            accessCharacteristic.value = ByteArray(0)
            return true
        }
        return false
    }

    override fun isConnected(): Boolean {
        return btDevice != null
    }

    private fun startServer(ctx: Context): Boolean {
        // gattServerCallback receives every connection and request made to this server.
        bluetoothGattServer = bluetoothManager.openGattServer(ctx, gattServerCallback)
        if (bluetoothGattServer != null) {
            // Adding the service here also stores its challenge characteristic in
            // accessCharacteristic through createService.
            bluetoothGattServer!!.addService(createService())
            Log.d(tag, "Gatt has been started")
            Log.d(
                tag,
                "Multiple Advertisements supported:  " + BluetoothAdapter.getDefaultAdapter().isMultipleAdvertisementSupported
            )
            return true
        }
        return false
    }

    private fun stopServer() {
        // Closing the server drops its service; setting the field to null makes the next
        // startAdvertising open and fill a new server.
        bluetoothGattServer?.close()
        bluetoothGattServer = null
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        // Only one device is held: each new connection replaces btDevice, any disconnect clears
        // it, and CommunicationPresenter is told of both.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when {
                newState == BluetoothGatt.STATE_CONNECTED -> {
                    btDevice = device
                    CommunicationPresenter.connectionStarted()
                }
                newState == BluetoothGatt.STATE_DISCONNECTED -> {
                    btDevice = null
                    CommunicationPresenter.connectionDropped()
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            Log.i(tag, "Characteristic write requested")
            super.onCharacteristicWriteRequest(
                device,
                requestId,
                characteristic,
                preparedWrite,
                responseNeeded,
                offset,
                value
            )
            // The failure response is sent even when responseNeeded is false.
            if (value == null || characteristic == null) {
                bluetoothGattServer!!.sendResponse(
                    btDevice,
                    requestId,
                    BluetoothGatt.GATT_FAILURE,
                    0,
                    "".toByteArray(Charset.defaultCharset())
                )
                return
            }
            // The written bytes sit on the characteristic only while
            // CommunicationPresenter.onWriteCharacteristic reads them, then are cleared so the
            // value is not kept.
            characteristic.value = value
            CommunicationPresenter.onWriteCharacteristic(characteristic)
            characteristic.value = ByteArray(0)
            // A success response carries offset 0 and an empty payload.
            if (responseNeeded) {
                bluetoothGattServer!!.sendResponse(
                    btDevice,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    0,
                    "".toByteArray(Charset.defaultCharset())
                )
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // Every descriptor write, such as a client turning on notifications, gets a success
            // response that echoes its offset and value; the value is not stored on the
            // descriptor.
            bluetoothGattServer?.sendResponse(
                device,
                requestId,
                BluetoothGatt.GATT_SUCCESS,
                offset,
                value
            )
        }
    }
}
