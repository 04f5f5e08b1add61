// Stand-in for the VK Android SDK's VK (com.vk.api.sdk): sends a request's method and parameters to
// the stub server's VK API, http://127.0.0.1:8181/vk/method/<method> (the base can be changed with
// the system property vk.api.url), on a background thread, and calls back on the main thread.
package com.vk.api.sdk

import android.os.Handler
import android.os.Looper
import com.vk.api.sdk.requests.VKRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object VK {
    private const val API_VERSION = "5.131"
    private val client = OkHttpClient()

    /** Set by the sign-in stand-in (vkauth.VkAuth); sent as access_token once known. */
    @Volatile
    internal var accessToken: String? = null

    fun <T> execute(request: VKRequest<T>, callback: VKApiCallback<T>?) {
        val apiUrl = System.getProperty("vk.api.url", "http://127.0.0.1:8181/vk/method/")
        val form = FormBody.Builder()
        for ((name, value) in request.params) {
            form.add(name, value)
        }
        accessToken?.let { form.add("access_token", it) }
        form.add("v", API_VERSION)
        val httpRequest = Request.Builder()
            .url(apiUrl + request.method)
            .post(form.build())
            .build()
        client.newCall(httpRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post { callback?.fail(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result: T
                try {
                    val json = response.use { JSONObject(it.body!!.string()) }
                    val error = json.optJSONObject("error")
                    if (error != null) {
                        throw IOException("VK API error " + error.optInt("error_code") + ": " + error.optString("error_msg"))
                    }
                    result = request.parse(json)
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post { callback?.fail(e) }
                    return
                }
                Handler(Looper.getMainLooper()).post { callback?.success(result) }
            }
        })
    }
}
