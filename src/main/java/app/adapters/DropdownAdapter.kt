/*
 * Adapts a list of maps to a dropdown, where each row shows the map's "name" value and indexOfId
 * finds a row by its "id" value. Row views are reused through a holder kept in the view tag. When
 * firstItemGray is set, the first row is drawn gray, as for a hint, while every other row uses the
 * black colour resource.
 */
package app.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import ru.fenretia.talnoria.R

/**
 * Generic dropdown menu adapter
 */
class DropdownAdapter(context: Context, private var firstItemGray: Boolean) : BaseAdapter() {
    /**
     * Held weakly so the adapter itself does not keep the context from being collected.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)
    private var items = ArrayList<Map<String, Any>>()

    /**
     * Linear scan that returns the first row whose "id" equals id, or -1 when none matches; a row
     * with no "id" entry reads as null and is skipped.
     */
    fun indexOfId(id: String): Int {
        items.indices.forEach { i ->
            if (id == (items[i]["id"] as String?)) {
                return i
            }
        }
        return -1
    }

    /**
     * Keeps a reference to the caller's list rather than copying it, and sends no change
     * notification.
     */
    fun setItems(arrayList: ArrayList<Map<String, Any>>) {
        items = arrayList
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private inner class DropdownViewHolder {
        var textView: TextView? = null
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var convertView = view
        val holder: DropdownViewHolder
        if (convertView == null) {
            holder = DropdownViewHolder()
            convertView = LayoutInflater.from(contextRef.get())
                .inflate(R.layout.simple_dropdown_item, parent, false)
            // The dropdown layout's root must be a TextView, since the inflated view is cast to
            // one.
            holder.textView = convertView as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as DropdownViewHolder
        }

        // The colour is set on every bind because a recycled view that was once the gray first row
        // can be reused at another position.
        if (position == 0 && firstItemGray) {
            holder.textView?.setTextColor(Color.GRAY)
        } else {
            holder.textView?.setTextColor(
                ContextCompat.getColor(
                    convertView.context,
                    R.color.black
                )
            )
        }

        holder.textView?.text = items[position]["name"] as String?
        return convertView
    }

}
