/*
 * Lists the Bluetooth states, each paired with a string key, e.g. AdvertsStopped to
 * "stoppedAdverts".
 */
package uk.co.valbeto.paxtonkey.entity

enum class BluetoothState(val key: String) {
    Ready("ready"),
    Advertising("advertising"),
    AdvertsStopped("stoppedAdverts"),
    Connected("connected"),
    Verifying("verifying"),
    Verified("verified"),
    NoLock("noLock"),
    ResultReceived("resultReceived"),
    Off("off"),
    Error("error")
}
