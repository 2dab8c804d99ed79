package uk.co.valbeto.paxtonkey.interactor

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import java.util.EnumMap
import java.util.UUID
import uk.co.valbeto.paxtonkey.entity.DarkModeState
import uk.co.valbeto.paxtonkey.entity.SettingsItemType
import uk.co.valbeto.paxtonkey.entity.SettingsKey

/**
 * Saves and loads various preferences - this also encompasses credentials and settings, for ease.
 */
object PreferencesInteractor {

    /**
     * Every key in this object lives in this one preferences file, so renaming it loses all stored
     * settings and the credential.
     */
    private const val prefsName = "uk.co.valbeto.paxtonkey"
    private const val credentialKey = "user_credential"
    const val phoneUidKey = "phone_uid"
    const val defaultCredentialName = "Bluetooth Token"

    private const val tag = "PreferencesInteractor"

    /**
     * Saves a preference.
     *
     * @param ctx The context this preference is being saved in.
     * @param preferenceToSave A key-value pair containing the preference key and the value that
     * will be saved in the preference.
     */
    fun savePreference(ctx: Context, preferenceToSave: Pair<String, String>) {
        // The core-ktx edit block applies asynchronously by default, so a read straight after sees
        // the in-memory value but the disk write may still be pending.
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit {
            putString(preferenceToSave.first, preferenceToSave.second)
        }
    }

    /**
     * Loads a preference, if possible.
     * @param ctx The context this preference is being loaded in.
     * @param key The key of the preference being loaded.
     *
     * @return The preference as a String, or null if there isn't one.
     */
    fun loadPreference(ctx: Context, key: String): String? {
        val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        return prefs.getString(key, null)
    }

    /**
     * Saves an added credential, overwriting the current credential if there was already one.
     *
     * @param ctx The context this credential is being stored in.
     * @param credential The credential being saved, as a String
     */
    fun addNewCredential(ctx: Context, credential: String) {
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit {
            putString(credentialKey, credential)
        }
    }

    /**
     * Loads the user's credential.
     *
     * @param ctx The context this credential is being loaded in.
     *
     * @return The user's credential as a UUID, or null if there is no credential.
     */
    fun loadCredentials(ctx: Context): UUID? {
        val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A missing credential yields null, not an exception.
        val possibleCred = prefs.getString(credentialKey, null) ?: return null
        // UUID.fromString throws IllegalArgumentException if the stored text is not a valid UUID
        // string.
        return UUID.fromString(possibleCred)
    }

    /**
     * Removes the current credential.
     *
     * @param ctx The context that originally stored the credential we are now removing.
     *
     * @return Whether the deletion was successful or not.
     */
    fun removeCredential(ctx: Context): Boolean {
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit {
            remove(credentialKey)
            // Removing the credential also clears the background setting, so isBackgroundMode
            // reads false afterwards.
            remove(SettingsKey.Background.key)
        }
        DataTransferInteractor.deleteCredential(ctx)

        // This method always reports success; no step above changes the result.
        return true
    }

    /**
     * Saves the settings in the provided settings map.
     *
     * @param ctx The context these settings are being saved in.
     * @param map A map containing the keys and values of the settings.
     */
    fun saveSettings(ctx: Context, map: EnumMap<SettingsKey, Any>) {
        val editor = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
        for ((key, value) in map) {
            // Only Boolean settings are handled; a key of any other type is not written.
            when (key.type){
                SettingsItemType.Boolean -> {
                    if (value is Boolean) {
                        editor.putBoolean(key.key, value)
                    }
                    else {
                        // A mistyped value is logged and skipped while the other entries are still
                        // saved.
                        Log.e(tag,"Unknown property passed into settings - should be boolean")
                    }
                }
            }
        }
        // All entries are committed together in one apply; an empty map commits no changes.
        editor.apply()
    }

    /**
     * Loads the application settings.
     *
     * @param ctx The context these settings are being loaded in.
     *
     * @return An enum map, mapping settings definitions onto their values.
     */
    fun loadSettings(ctx: Context): EnumMap<SettingsKey, Any> {
        val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val outputMap = EnumMap<SettingsKey, Any>(SettingsKey::class.java)
        // Every SettingsKey gets an entry, defaulting to false when nothing has been stored.
        for (key in SettingsKey.values()) {
            when (key.type) {
                SettingsItemType.Boolean -> {
                    if (key.key == SettingsKey.Background.key) {
                        outputMap[key] = prefs.getBoolean(key.key, false)
                    }
                    else {
                        outputMap[key] = prefs.getBoolean(key.key, false)
                    }
                }
            }
        }
        return outputMap
    }

    fun isDarkMode(ctx: Context): DarkModeState{
        val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // The contains check tells "never chosen" apart from an explicit false, which getBoolean
        // alone would report as Light.
        return if(prefs.contains(SettingsKey.DarkMode.key)){
            if(prefs.getBoolean(SettingsKey.DarkMode.key, false)) DarkModeState.Dark else DarkModeState.Light
        }
        else{
            DarkModeState.SystemDefault
        }
    }

    /**
     * Checks whether the app is set to run in the background or not
     *
     * @param ctx The context this is being checked in
     *
     * @return Boolean indicating whether the app should run in the background
     */
    fun isBackgroundMode(ctx: Context)
        = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(SettingsKey.Background.key, false)
}
