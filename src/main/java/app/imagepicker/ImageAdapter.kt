/*
 * Common base for picker adapters that holds the context and image loader and builds one
 * LayoutInflater from that context for subclasses.
 */
package app.imagepicker

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import imageloader.StorageComponents

abstract class ImageAdapter<T : RecyclerView.ViewHolder>(val context: Context, val imageLoader: StorageComponents) : RecyclerView.Adapter<T>() {
    val inflater: LayoutInflater = LayoutInflater.from(context)
}
