/*
 * Declares the callbacks a list adapter calls on row taps. Only onItemClick must be implemented,
 * because the delete and long-click handlers default to doing nothing.
 */
package app.talnoria

import android.view.View

/**
 * Row events of the chat and post lists. The position is the row's adapter position, which is
 * RecyclerView.NO_POSITION (-1) for a row clicked while it is being removed.
 */
interface ChatItemListener
{
    fun onItemClick(position: Int)

    /**
     * The row's delete icon; view is the icon itself.
     */
    fun onDeleteClick(view: View, position: Int) {}

    fun onItemLongClick(view: View, position: Int) {}
}
