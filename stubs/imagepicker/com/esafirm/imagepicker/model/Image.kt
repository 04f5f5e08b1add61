// Stand-in for esafirm android-image-picker's Image (com.esafirm.imagepicker.model): a picked image;
// id is the id of its content URI, path the URI itself.
package com.esafirm.imagepicker.model

class Image(val id: Long, val name: String, val path: String)
