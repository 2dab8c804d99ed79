/*
 * Lists the kinds of row a settings screen can show.
 */
package uk.co.valbeto.paxtonkey.entity

enum class SettingsItemType {
    Text,
    Boolean,
    Action,
    Header,
    Credential
}
