/*
 * Binds a list of SettingsItem entries to rows inflated from one shared layout, each row holding
 * text, a switch, a button and an icon. onBindViewHolder resets a recycled row and then sends it
 * to a setup method chosen by the item's type, which shows the controls that type uses and wires
 * their listeners. Most taps call the item's own itemAction with the row view's id, while the
 * credential button calls credentialDeleteRequest, which the owner assigns after construction. The
 * list is held by reference and read by position, so changes to it need the usual adapter
 * notifications.
 */
package uk.co.valbeto.paxtonkey.subview

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.SettingsItem
import uk.co.valbeto.paxtonkey.entity.SettingsItemType

class SettingsRecycler(private val ctx: Context, private val data: ArrayList<SettingsItem>) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Assigned through textSize, so the value is in sp.
     */
    private val headerTextSize = 18.0f
    /**
     * The text size of other rows, as settings_item gives it.
     */
    private val rowTextSize = 16.0f
    /**
     * Row height in pixels, because layoutParams.height takes pixels.
     */
    private val headerHeight = 150

    /**
     * The default does nothing, so a credential delete button tapped before the owner assigns a
     * handler has no effect.
     */
    var credentialDeleteRequest: ((View, SettingsItem) -> Unit) = { _, _ -> }

    //-----------------------------------------------------
    // Public methods
    //-----------------------------------------------------

    override fun getItemCount(): Int = data.count()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val view = LayoutInflater.from(ctx).inflate(R.layout.settings_item, parent, false)

        return ViewHolder(view)
    }

    /**
     * Holders are recycled, so what an earlier row set is reset first, listeners before values, and
     * each setup method then decides which controls become visible for its type.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val obj = data[position]

        holder.itemText.setOnClickListener(null)
        // The old listener must be cleared before setupSwitchItem assigns isChecked, or the
        // previous row's action would fire for the new row's value.
        holder.itemBool.setOnCheckedChangeListener(null)
        holder.itemBtn.setOnClickListener(null)
        holder.itemIcon.setOnClickListener(null)
        holder.itemBool.visibility = View.GONE
        holder.itemBtn.visibility = View.GONE
        holder.itemIcon.visibility = View.GONE
        holder.base.background = null
        // Headers set a fixed height, so every other type has to return to wrapping its content.
        holder.base.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        holder.itemText.textSize = rowTextSize
        holder.itemText.setTypeface(Typeface.DEFAULT)

        when (obj.itemType) {
            SettingsItemType.Text -> setupTextItem(holder, obj)
            SettingsItemType.Boolean -> setupSwitchItem(holder, obj)
            SettingsItemType.Action -> setupActionItem(holder, obj)
            SettingsItemType.Header -> setupHeaderItem(holder, obj)
            SettingsItemType.Credential -> setupCredentialItem(holder, obj)
        }
    }

    //-----------------------------------------------------
    // Private methods
    //-----------------------------------------------------

    private fun setupTextItem(holder: ViewHolder, obj: SettingsItem) {
        holder.itemText.setText(obj.itemText)

        if (obj.itemAction != null) {
            // Attach our click handler
            holder.itemText.setOnClickListener {
                // The row view's id is passed, not the adapter position.
                obj.itemAction.invoke(holder.itemView.id)
            }

            holder.itemText.setTextColor(Color.BLUE)
        }
    }

    private fun setupSwitchItem(holder: ViewHolder, obj: SettingsItem) {
        holder.itemBool.visibility = View.VISIBLE
        // A null itemBoolean shows as unchecked.
        holder.itemBool.isChecked = obj.itemBoolean ?: false
        holder.itemText.text = obj.itemText

        // The listener is attached after isChecked is set, so binding the row never fires the
        // action and only a user toggle does.
        if (obj.itemAction != null) {
            // Subscribe to the changed event
            holder.itemBool.setOnCheckedChangeListener { _, _ ->
                obj.itemAction.invoke(holder.itemView.id)
            }
        }
    }

    private fun setupActionItem(holder: ViewHolder, obj: SettingsItem) {
        holder.itemBtn.visibility = View.VISIBLE
        // The listener is attached even without an action, and the null check runs on each tap.
        holder.itemBtn.setOnClickListener {
            if (obj.itemAction != null) {
                obj.itemAction.invoke(holder.itemView.id)
            }
        }

        if (obj.itemButtonBackground != null) {
            holder.itemBtn.background = ctx.getDrawable(obj.itemButtonBackground)
        }

        if (obj.itemIcon != null) {
            holder.itemIcon.visibility = View.VISIBLE
            holder.itemIcon.setImageDrawable(ctx.getDrawable(obj.itemIcon))
        }

        holder.itemText.text = obj.itemText
    }

    private fun setupHeaderItem(holder: ViewHolder, obj: SettingsItem) {

        // Set the height of the base layout
        holder.base.layoutParams.height = headerHeight

        // Set the text and text size of the title
        holder.itemText.text = obj.itemText
        holder.itemText.textSize = headerTextSize
        holder.itemText.setTypeface(Typeface.DEFAULT_BOLD)

        // A header with an action uses the button when a background is given and the text
        // otherwise. Without an action, the header is not clickable.
        if (obj.itemAction != null) {
            // If we have a button, then we can set that here
            if (obj.itemButtonBackground != null) {
                holder.itemBtn.visibility = View.VISIBLE
                holder.itemBtn.background = ctx.getDrawable(obj.itemButtonBackground)

                holder.itemBtn.setOnClickListener {
                    obj.itemAction.invoke(holder.itemView.id)
                }
            } else {

                // Otherwise make the text itself clickable
                holder.itemText.setOnClickListener {
                    obj.itemAction.invoke(holder.itemView.id)
                }
            }
        }
    }

    private fun setupCredentialItem(holder: ViewHolder, obj: SettingsItem) {
        holder.itemBtn.visibility = View.VISIBLE
        // Receives the whole row view and the item, not just an id, so the owner can tell which
        // credential to delete.
        holder.itemBtn.setOnClickListener {
            credentialDeleteRequest.invoke(holder.itemView, obj)
        }

        if (obj.itemButtonBackground != null) {
            holder.itemBtn.background = ctx.getDrawable(obj.itemButtonBackground)
        } else {
            // Without a custom background the button is made transparent, but it stays visible and
            // clickable.
            holder.itemBtn.setBackgroundColor(Color.TRANSPARENT)
        }

        // Only true highlights the row. False or null leave the null background set during the
        // reset.
        if (obj.itemBoolean == true) {
            holder.base.setBackgroundColor(ctx.getColor(R.color.selected_credential))
        }

        holder.itemIcon.visibility = View.VISIBLE
        holder.itemIcon.setImageDrawable(ctx.getDrawable(obj.itemIcon ?: 0))
        holder.itemText.text = obj.itemText

        // The text and the icon run the same action, so a tap on either one selects the
        // credential.
        holder.itemText.setOnClickListener {
            if (obj.itemAction != null) {
                obj.itemAction.invoke(holder.itemView.id)
            }
        }

        holder.itemIcon.setOnClickListener {
            if (obj.itemAction != null) {
                obj.itemAction.invoke(holder.itemView.id)
            }
        }
    }
}
