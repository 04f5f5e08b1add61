/*
 * A rating bar that can be passed where the Yandex native ads Rating interface is expected; it
 * declares only constructors.
 */
package ru.fenretia.talnoria

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRatingBar
import com.yandex.mobile.ads.nativeads.Rating

/**
 * A RatingBar that implements the native ad Rating interface.
 */
class RatingView : AppCompatRatingBar, Rating {
    /**
     * Used for XML inflation; it applies ratingBarStyle as the default style.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        R.attr.ratingBarStyle
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )
}
