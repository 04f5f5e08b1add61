// Stand-in for esafirm android-image-picker's ImagePickerLauncher and registerImagePicker
// (com.esafirm.imagepicker.features): hands on to the system picker (ACTION_GET_CONTENT, image/*)
// and answers with the picked images, at most the config's limit; none when the pick is cancelled.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.esafirm.imagepicker.model.Image

class ImagePickerLauncher internal constructor(
    private val resultLauncher: ActivityResultLauncher<ImagePickerConfig>
) {
    fun launch(config: ImagePickerConfig) {
        resultLauncher.launch(config)
    }
}

fun ComponentActivity.registerImagePicker(callback: (List<Image>) -> Unit): ImagePickerLauncher =
    ImagePickerLauncher(registerForActivityResult(PickImages()) { images -> callback(images) })

private class PickImages : ActivityResultContract<ImagePickerConfig, List<Image>>() {
    private var limit = Int.MAX_VALUE

    override fun createIntent(context: Context, input: ImagePickerConfig): Intent {
        limit = input.limit
        return Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.mode == ImagePickerMode.MULTIPLE)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Image> {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return emptyList()
        }
        val uris = ArrayList<Uri>()
        val clipData = intent.clipData
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
                clipData.getItemAt(i).uri?.let { uris.add(it) }
            }
        } else {
            intent.data?.let { uris.add(it) }
        }
        // More images than the limit can be picked and the extras are dropped here, whereas the
        // library's own picker stops the user at the limit.
        return uris.take(limit).map { uri ->
            Image(ContentUris.parseId(uri), uri.lastPathSegment ?: "", uri.toString())
        }
    }
}
