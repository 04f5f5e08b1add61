/*
 * Shared helpers for the Robolectric tests. idleUntil drives the paused main looper while a test
 * waits for a server reply. api calls the stub server directly over OkHttp. signIn creates a user
 * and stores it in preferences.
 */
package ru.fenretia.talnoria

import android.content.Context
import android.os.Looper
import app.talnoria.Prefs
import java.util.UUID
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The main looper is paused under Robolectric: what OkHttp, the socket or a background thread posts to
 * it runs only when a test idles it. This idles it until [done] holds (a reply has arrived) or the
 * time is up, and tells which.
 */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling before the first check lets a condition already met by queued work pass without
        // any sleep.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        // Checked after done(), so the condition gets a last look at the deadline; even with
        // timeoutMs 0 the loop idles and checks at least once.
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(10)
    }
}

/** Posts a form to the stub server directly (test setup and checks), as the app's ApiClient would. */
fun api(path: String, vararg params: Pair<String, String>): JSONObject {
    val form = FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build()
    val request = Request.Builder().url("http://127.0.0.1:8181/api/$path").post(form).build()
    // A blocking call on the test thread; use closes the response, and a body that is not JSON
    // throws.
    OkHttpClient().newCall(request).execute().use { return JSONObject(it.body!!.string()) }
}

/** Logs in at the server with a VK token and stores the user as LoginActivity does. */
fun signIn(context: Context, vkToken: String = "test-vk-" + UUID.randomUUID()): JSONObject {
    val user = api("login", "vk_token" to vkToken, "fbase_auth_code" to "")
    Prefs.setPreference(context, "__USER__", user.getString("user_id"))
    Prefs.setPreference(context, "__TOKEN__", user.getString("token"))
    Prefs.setPreference(context, "__USERNAME__", user.getString("user_name"))
    Prefs.setPreference(context, "__USERPHONE__", user.getString("user_phone"))
    Prefs.setPreference(context, "__VKUSER__", user.getString("user_vkid"))
    Prefs.setPreference(context, "__USERPHOTO__", user.getString("user_photo"))
    return user
}
