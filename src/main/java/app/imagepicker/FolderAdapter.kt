/*
 * Lists image folders in the picker, showing each folder's first image as a thumbnail with its
 * name and image count. A click on a row passes that folder to the listener given at construction.
 * setFolders swaps in a new list and redraws every row, while inflater and imageLoader come from
 * ImageAdapter.
 */
package app.imagepicker

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.fenretia.talnoria.R
import imageloader.ImageType
import imageloader.StorageComponents
import model.Folder

class FolderAdapter (
    context: Context,
    imageLoader: StorageComponents,
    private val folderClickListener: (Folder) -> Unit
)
: ImageAdapter<FolderAdapter.FolderViewHolder>(context, imageLoader) {

    private val folders = ArrayList<Folder>()

    override fun getItemCount(): Int {
        return folders.size
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {

        // An out-of-range position leaves the row unbound instead of throwing.
        val folder = folders.getOrNull(position) ?: return

        // first() throws on a folder with no images, so every folder passed in must hold at least
        // one image.
        imageLoader.load(folder.images.first(), holder.thumbnail, ImageType.FOLDER)
        holder.name.text = folder.name
        holder.number.text = folder.images.size.toString()

        holder.itemView.setOnClickListener {
            folderClickListener.invoke(folder)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderAdapter.FolderViewHolder {
        FolderViewHolder(inflater.inflate(R.layout.folder_item, parent, false)).also {
            return it
        }
    }

    /**
     * A null argument keeps the current folders, yet the full redraw below still runs.
     */
    fun setFolders(folders: List<Folder>?) {

        if (folders != null) {
            this.folders.clear()
            this.folders.addAll(folders)
        }

        notifyDataSetChanged()
    }

    class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.image)
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val number: TextView = itemView.findViewById(R.id.tv_number)
    }
}
