/*
 * Shows a grid of gallery images and tracks which of them are selected. Image lists go to an
 * AsyncListDiffer, which compares each new list with the previous one and updates the changed
 * rows. Selection is held in selectedImages, seeded from the constructor and matched by path. A
 * click asks itemClickListener whether selecting is allowed, then adds or removes the image,
 * rebinds that row and reports the whole selection to selectionListener. Gif and video rows get a
 * type label, and video durations are cached by media id.
 */
package app.imagepicker

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.esafirm.imagepicker.model.Image
import ru.fenretia.talnoria.R
import imageloader.ImageType
import imageloader.StorageComponents
import util.FileTypes
import diff.ImageDiffCallback

class ImageGridAdapter(
    context: Context,
    imageLoader: StorageComponents,
    selectedImages: List<Image>,
    private val itemClickListener: (selected: Boolean) -> Boolean
) : ImageAdapter<ImageGridAdapter.ImageViewHolder>(context, imageLoader) {

    /**
     * Built on first access, after construction has finished; the differ sends its list updates to
     * this adapter.
     */
    private val listDiffer: AsyncListDiffer<Image> by lazy {
        AsyncListDiffer(
            this,
            ImageDiffCallback()
        )
    }

    var selectionListener: ((selectedImages: List<Image>) -> Unit)? = null
    val selectedImages: MutableList<Image> = ArrayList()
    /**
     * Caches video duration text by image id, so each video's duration is read only once instead
     * of on every bind; entries are never removed.
     */
    private val labels: HashMap<Long, String> = HashMap()

    init {
        if (selectedImages.isNotEmpty()) {
            this.selectedImages.addAll(selectedImages)
        }
    }

    override fun getItemCount(): Int {
        return listDiffer.currentList.size
    }

    private fun getImageAt(position: Int): Image? {
        return listDiffer.currentList.getOrNull(position)
    }

    /**
     * Matching is by path, so a different Image object with the same path also counts as selected.
     */
    private fun isSelected(image: Image): Boolean {
        return selectedImages.any { image.path == it.path }
    }

    fun submitImages(images: List<Image>) {
        listDiffer.submitList(images)
    }

    /**
     * The listener runs after the change, with the live list, so it sees the updated selection.
     */
    private fun dispatchChange(change: Runnable) {
        change.run()
        selectionListener?.invoke(selectedImages)
    }

    private fun addSelectedImage(image: Image, position: Int) {
        dispatchChange {
            selectedImages.add(image)
            notifyItemChanged(position)
        }
    }

    private fun removeSelectedImage(image: Image, position: Int) {
        dispatchChange {
            selectedImages.remove(image)
            notifyItemChanged(position)
        }
    }

    fun clearSelection() {
        dispatchChange {
            selectedImages.clear()
            // Any row's selected look may change, so every row is rebound.
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(viewHolder: ImageViewHolder, position: Int) {
        getImageAt(position)?.let { image ->

            val isSelected = isSelected(image)
            imageLoader.load(image, viewHolder.imageView, ImageType.GALLERY)

            // Defaults to no label; the indicator stays hidden unless the image is a gif or video.
            var obtainText: String? = ""
            var isTypeViewVisible = false

            if (FileTypes.isGif(image)) {
                obtainText = context.resources.getString(R.string.gif)
                isTypeViewVisible = true
            }

            if (FileTypes.isVideo(image)) {
                // The content URI appends the id to the external files URI, so id 42 is looked up
                // as ".../42".
                if (!labels.containsKey(image.id)) {
                    val uri = Uri.withAppendedPath(
                        MediaStore.Files.getContentUri("external"),
                        "${image.id}"
                    )
                    labels[image.id] = FileTypes.getVideoDuration(context, uri)
                }
                obtainText = labels[image.id]
                isTypeViewVisible = true
            }

            viewHolder.typeIndicator.text = obtainText
            viewHolder.typeIndicator.visibility = if (isTypeViewVisible) View.VISIBLE else View.GONE
            // Selected rows get a half-transparent overlay; unselected rows get a fully
            // transparent one.
            viewHolder.alphaView.alpha = if (isSelected) .5f else .0f
            // isSelected is captured at bind time. The notifyItemChanged call in the add and
            // remove paths rebinds the row at its current position, which refreshes it.
            viewHolder.itemView.setOnClickListener {
                // The listener gets the current state and returns whether selecting may go ahead;
                // its answer is ignored for an already selected image, which is always deselected.
                val shouldSelect = itemClickListener.invoke(isSelected)
                when {
                    // bindingAdapterPosition is read at click time, so the rebind targets the row
                    // where it is now rather than where it was when bound.
                    isSelected -> removeSelectedImage(image, viewHolder.bindingAdapterPosition)
                    shouldSelect -> addSelectedImage(image, viewHolder.bindingAdapterPosition)
                }
            }

            // layout is null when the row root is not a FrameLayout, and then no foreground
            // overlay is set.
            viewHolder.layout?.foreground = if (isSelected) {
                ContextCompat.getDrawable(context, R.color.selected_overlay)
            } else {
                null
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        ImageViewHolder(inflater.inflate(R.layout.image_item, parent, false)).also {
            return it
        }
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        val alphaView: View = itemView.findViewById(R.id.view_alpha)
        val typeIndicator: TextView = itemView.findViewById(R.id.ef_item_file_type_indicator)
        /**
         * A safe cast, so a non-FrameLayout root yields null instead of throwing.
         */
        val layout: FrameLayout? = itemView as? FrameLayout
    }
}
