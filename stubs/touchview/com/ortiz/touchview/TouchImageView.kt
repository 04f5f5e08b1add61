// Stand-in for the TouchImageView library (com.ortiz.touchview): an image view; the pinch zoom and pan
// are left out.
package com.ortiz.touchview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs)
