/*
 * Adds a content layer to the drawer screen: after the base onCreate builds the drawer, it
 * inflates the content layout into the drawer frame and keeps that layout's inner frame for
 * subclasses to fill.
 */
package ru.fenretia.talnoria.activities

import android.os.Bundle
import android.widget.FrameLayout
import app.ui.binding.ContentBinding
import ru.fenretia.talnoria.R

open class BaseContentActivity(): BaseDrawerActivity() {

    protected lateinit var contentBinding: ContentBinding;
    protected var contentLayout: FrameLayout? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentBinding = ContentBinding.inflate(layoutInflater, drawerFrame, true)
        contentLayout = drawerFrame!!.findViewById<FrameLayout>(R.id.content_frame)
    }

}
