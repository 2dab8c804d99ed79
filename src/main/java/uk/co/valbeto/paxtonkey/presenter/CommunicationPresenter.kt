package uk.co.valbeto.paxtonkey.presenter

// PLACEHOLDER (compile only) - replaced by the Bluetooth helper's version
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import uk.co.valbeto.paxtonkey.entity.BluetoothState
import uk.co.valbeto.paxtonkey.entity.HomeStatus

object CommunicationPresenter {
    var appActive = false
    var currentState = BluetoothState.Ready
    var isForceAdvertising = false
    val forceAdvertisingResetHandler = Handler(Looper.getMainLooper())
    var homeStatusUpdate: ((HomeStatus) -> Unit)? = null
    fun setupBluetooth(ctx: Context) {}
    fun startAdvertising(ctx: Context, forceOpen: Boolean) {}
    fun stopAdvertising() {}
    fun connectionStarted() {}
    fun connectionDropped() {}
    fun onWriteCharacteristic(characteristic: BluetoothGattCharacteristic) {}
}
