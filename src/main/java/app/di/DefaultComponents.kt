/*
 * Supplies default components, each created lazily on its first access and then reused.
 */
package app.di

import android.content.Context
import app.context.ContextRepository
import app.info.InfoComponents
import app.info.InfoRepository
import app.storage.StorageComponents
import app.storage.StorageRepository

open class DefaultComponents(context: Context) : Components {
    private val appContext = context.applicationContext
    override val storageComponents: StorageComponents by lazy { StorageRepository() }
    /**
     * Private and lazy, so it is created only if code inside this class reads it.
     */
    private val contextComponents by lazy { ContextRepository(context.applicationContext) }
    override val infoComponents: InfoComponents by lazy { InfoRepository() }
}
