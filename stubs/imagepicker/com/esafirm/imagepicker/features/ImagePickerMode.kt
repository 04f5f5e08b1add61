// Stand-in for esafirm android-image-picker's ImagePickerMode (com.esafirm.imagepicker.features):
// pick one image or several.
package com.esafirm.imagepicker.features

enum class ImagePickerMode {
    SINGLE,
    MULTIPLE
}
