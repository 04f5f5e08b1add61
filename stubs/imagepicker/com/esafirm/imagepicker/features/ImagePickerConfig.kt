// Stand-in for esafirm android-image-picker's ImagePickerConfig (com.esafirm.imagepicker.features):
// what to pick. The system picker used here honours mode and limit; the look (theme, folders,
// camera, titles) is its own.
package com.esafirm.imagepicker.features

class ImagePickerConfig private constructor() {
    var mode: ImagePickerMode = ImagePickerMode.MULTIPLE
    var theme: Int = 0
    var isFolderMode: Boolean = false
    var isShowCamera: Boolean = true
    var limit: Int = Int.MAX_VALUE
    var folderTitle: String? = null
    var imageTitle: String? = null

    companion object {
        operator fun invoke(block: ImagePickerConfig.() -> Unit): ImagePickerConfig =
            ImagePickerConfig().apply(block)
    }
}
