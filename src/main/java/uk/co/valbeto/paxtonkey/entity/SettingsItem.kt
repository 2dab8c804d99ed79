/*
 * Holds one settings row; the nullable fields are left null when its type does not use them.
 */
package uk.co.valbeto.paxtonkey.entity

import java.util.UUID

class SettingsItem(
    val itemType: SettingsItemType,
    val itemText: String,
    val itemIcon: Int?,
    val itemBoolean: Boolean?,
    val itemAction: ((Int?) -> Unit)?,
    val itemButtonBackground: Int?,
    val credential: UUID?
)
