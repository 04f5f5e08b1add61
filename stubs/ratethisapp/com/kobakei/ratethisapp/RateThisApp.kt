// Stand-in for the RateThisApp library (com.kobakei:ratethisapp, not served by Maven Central): the
// members the app calls.
package com.kobakei.ratethisapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * Asks for a rating once the app has been installed for some days and launched some times. The
 * counts live in their own preferences file, apart from the app's settings.
 */
object RateThisApp
{
    private const val PREFS_NAME = "rate_dialog"
    private const val KEY_INSTALL_DATE = "install_date"
    private const val KEY_LAUNCH_TIMES = "launch_times"
    private const val KEY_OPT_OUT = "opt_out"
    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    private var config = Config(7, 10)

    /**
     * Both thresholds must be reached before the dialog shows. The texts are string resources.
     */
    class Config(internal val installDays: Int, internal val launchTimes: Int)
    {
        internal var titleId = 0
        internal var messageId = 0
        internal var yesButtonTextId = 0
        internal var noButtonTextId = 0
        internal var cancelButtonTextId = 0
        internal var rateUrl = ""

        fun setTitle(@StringRes titleId: Int) {
            this.titleId = titleId
        }

        fun setMessage(@StringRes messageId: Int) {
            this.messageId = messageId
        }

        fun setYesButtonText(@StringRes textId: Int) {
            this.yesButtonTextId = textId
        }

        fun setNoButtonText(@StringRes textId: Int) {
            this.noButtonTextId = textId
        }

        fun setCancelButtonText(@StringRes textId: Int) {
            this.cancelButtonTextId = textId
        }

        fun setUrl(url: String) {
            this.rateUrl = url
        }
    }

    fun init(config: Config) {
        this.config = config
    }

    /**
     * Counts one launch. The first call also stores the install date.
     */
    fun onCreate(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (prefs.getLong(KEY_INSTALL_DATE, 0L) == 0L) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1)
        editor.apply()
    }

    /**
     * Shows the dialog when installDays have passed since the install date and the app was launched
     * launchTimes times, unless the user already rated or declined. Returns whether it was shown.
     */
    fun showRateDialogIfNeeded(activity: Activity): Boolean {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return false
        }
        val installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        val days = (System.currentTimeMillis() - installDate) / DAY_MILLIS
        val launches = prefs.getInt(KEY_LAUNCH_TIMES, 0)
        if (days < config.installDays || launches < config.launchTimes) {
            return false
        }

        // Texts left unset stay 0 and go to the builder as they are, whereas RateThisApp falls
        // back to its own default strings for them.
        AlertDialog.Builder(activity)
            .setTitle(config.titleId)
            .setMessage(config.messageId)
            .setPositiveButton(config.yesButtonTextId) { _, _ ->
                setOptOut(activity)
                try {
                    // With no URL set, an empty URI is launched and any failure is only logged,
                    // whereas RateThisApp then opens the app's store page.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(config.rateUrl)))
                } catch (e: Exception) {
                    Log.v("talnoria", "rate link error", e)
                }
            }
            .setNeutralButton(config.cancelButtonTextId) { _, _ ->
                // Later: counting starts again from this day and launch
                prefs.edit()
                    .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                    .putInt(KEY_LAUNCH_TIMES, 0)
                    .apply()
            }
            .setNegativeButton(config.noButtonTextId) { _, _ ->
                setOptOut(activity)
            }
            .show()
        return true
    }

    private fun setOptOut(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_OPT_OUT, true)
            .apply()
    }
}
