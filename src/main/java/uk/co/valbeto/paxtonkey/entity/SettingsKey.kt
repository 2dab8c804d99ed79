/*
 * Pairs each stored setting key with its row type; both are Boolean.
 */
package uk.co.valbeto.paxtonkey.entity

enum class SettingsKey(val key: String, val type: SettingsItemType) {
    Background("background_mode", SettingsItemType.Boolean),
    DarkMode("dark_mode", SettingsItemType.Boolean)
}
