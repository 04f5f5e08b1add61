/*
 * Turns dp values into whole pixels using the system display metrics.
 */
package app.utils

import android.content.res.Resources

object DimenUtil
{
    /**
     * Converts dp to pixels with the system display density, dropping the fraction.
     */
    fun toPx(value: Float): Int
    {
        // At density 2.75, 10f becomes 27.5 and then 27.
        return (value * Resources.getSystem().displayMetrics.density).toInt()
    }
}
