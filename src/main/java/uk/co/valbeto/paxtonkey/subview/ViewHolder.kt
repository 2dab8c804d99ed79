/*
 * Holds one settings row's child views, looked up once by ID when the holder is built so an
 * adapter can bind rows without searching again.
 */
package uk.co.valbeto.paxtonkey.subview

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.co.valbeto.paxtonkey.R

/**
 * A lookup that finds no view fails here, because each property is declared non-null.
 */
class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val base: LinearLayout = view.findViewById(R.id.settings_item_base)
    val itemText: TextView = view.findViewById(R.id.settings_item_text)
    val itemBool: Switch = view.findViewById(R.id.settings_item_switch)
    val itemBtn: ImageButton = view.findViewById(R.id.settings_item_button)
    val itemIcon: ImageView = view.findViewById(R.id.settings_item_icon)
}
