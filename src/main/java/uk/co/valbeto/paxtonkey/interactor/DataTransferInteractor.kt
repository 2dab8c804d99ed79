package uk.co.valbeto.paxtonkey.interactor

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

/**
 * Interactor to transfer data between the watch and phone through the data client (Wearable Data Layer API)
 */
object DataTransferInteractor {

    const val tag = "DataTransferInteractor"
    private const val credentialKey = "credential_store"
    private const val backgroundModeKey = "background_mode"
    private const val backgroundPath = "/background"
    private const val keyPath = "/key"

    /**
     * A method that updates the data item on the watch with the credential
     * @param ctx The context in which the process is running, typically the activity
     */
    fun updateCredential(ctx: Context) {
        // When no credential is stored nothing is sent, and any item already under keyPath is left
        // as it was.
        val credential = PreferencesInteractor.loadCredentials(ctx)?.toString()
        if (credential == null) {
            Log.e(tag, "Credential is not stored, returning")
            return
        }
        // Get the client
        val dataClient = Wearable.getDataClient(ctx)
        // Create the data map
        val dataMap = PutDataMapRequest.create(keyPath)
        // Add the credential string to the data map
        dataMap.dataMap.putString(credentialKey, credential)
        // Transfer it as urgent
        dataMap.setUrgent()
        // Put it in request item
        val putDataMapRequest = dataMap.asPutDataRequest()

        // Perform the request
        val task = dataClient.putDataItem(putDataMapRequest)

        // Check the resut
        task.addOnSuccessListener {
            Log.d(tag, "$credentialKey was updated succesfully")
        }
        // The method returns before the task finishes, so the outcome is only logged and never
        // reaches the caller. Listeners added without an executor run on the main thread.
        task.addOnFailureListener { exception ->
            Log.e(tag, "$credentialKey failed to transfer: ${exception.localizedMessage}")
        }
    }

    /**
     * A method to delete the credential on the watch
     */
    fun deleteCredential(ctx: Context) {
        // Get the data layer
        val dataClient = Wearable.getDataClient(ctx)
        // Wipe the credential URI
        dataClient.deleteDataItems(Uri.parse("wear://*$keyPath"))
    }

    /**
     * A method that updates the data item on the watch with the background mode
     * @param ctx The context in which the process is running, typically the activity
     * @param backgroundEnabled True if background mode is enabled
     */
    fun updateBackgroundMode(ctx: Context, backgroundEnabled: Boolean) {
        // Get the client
        val dataClient = Wearable.getDataClient(ctx)
        // Create the data map
        val dataMap = PutDataMapRequest.create(backgroundPath)
        // Add the background to the data map
        dataMap.dataMap.putBoolean(backgroundModeKey, backgroundEnabled)
        // Transfer it as urgent
        dataMap.setUrgent()
        // Put it in request item
        val putDataMapRequest = dataMap.asPutDataRequest()

        // Perform the request
        val task = dataClient.putDataItem(putDataMapRequest)

        // Check the resut
        task.addOnSuccessListener {
            Log.d(tag, "$backgroundModeKey was updated succesfully")
        }
        task.addOnFailureListener { exception ->
            Log.e(tag, "$backgroundModeKey failed to transfer: ${exception.localizedMessage}")
        }
    }

}
