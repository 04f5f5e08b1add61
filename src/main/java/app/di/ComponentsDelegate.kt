/*
 * Forwards both component getters to a Components instance supplied at runtime. setComponents must
 * run before the first read, or the lateinit field throws.
 */
package app.di

import app.info.InfoComponents
import app.storage.StorageComponents

/**
 * Delegating components that are set later
 */
object ComponentsDelegate : Components {
    private lateinit var internalComponents: Components

    /**
     * Reads the current instance on every access, so a later setComponents call redirects all
     * subsequent reads.
     */
    override val storageComponents: StorageComponents
        get() = internalComponents.storageComponents

    override val infoComponents: InfoComponents
        get() = internalComponents.infoComponents

    fun setComponents(components: Components) {
        internalComponents = components
    }
}
