package ru.fenretia.talnoria

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * The main looper is paused under Robolectric: what OkHttp, the socket or a background thread posts to
 * it runs only when a test idles it. This idles it until [done] holds (a reply has arrived) or the
 * time is up, and tells which.
 */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(10)
    }
}
