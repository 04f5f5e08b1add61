/*
 * Reads and writes string values in the app's default SharedPreferences. Both methods do nothing
 * with a null context.
 */
package app.talnoria

import android.content.Context
import androidx.preference.PreferenceManager

object Prefs
{
    // A null context returns an empty string, not def. A stored null becomes an empty string. A
    // read that throws, such as a non-string value under key, returns def.
    fun getPreference(context: Context?, key: String, def: String): String
    {
        var value = def

        if (context != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            try {
                value = preferences.getString(key, def) ?: ""
            }
            catch (e: Exception){
                e.printStackTrace()
            }

            return value
        }

        return ""
    }

    // apply writes to disk in the background, and a null value removes the key.
    fun setPreference(context: Context?, key: String?, value: String?)
    {
        if(context != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString(key, value)
            editor.apply()
        }
    }
}
