// Stand-in for the VK Android SDK's VK (com.vk.api.sdk): sign-in starts no VK screen and answers at
// once with Success; the token is random, made once per install and kept in this stand-in's own
// preferences file. execute sends a request's method and parameters to the stub server's VK API,
// http://127.0.0.1:8181/vk/method/<method> (the base can be changed with the system property
// vk.api.url), on a background thread, and calls back on the main thread.
package com.vk.api.sdk

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.requests.VKRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

object VK {
    private const val API_VERSION = "5.131"
    private const val PREFS_NAME = "vk_auth_stand_in"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private val client = OkHttpClient()

    /** Set by sign-in; sent as access_token once known. */
    @Volatile
    private var accessToken: String? = null

    fun login(
        activity: ComponentActivity,
        callback: (VKAuthenticationResult) -> Unit
    ): ActivityResultLauncher<Collection<VKScope>> =
        activity.registerForActivityResult(SignIn()) { result -> callback(result) }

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
                        // Here a VK error object becomes a plain IOException, where the SDK would
                        // pass fail a VKApiExecutionException carrying the error code.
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

    private fun storedAccessToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var token = prefs.getString(KEY_ACCESS_TOKEN, null)
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY_ACCESS_TOKEN, token).apply()
        }
        accessToken = token
        return token
    }

    private class SignIn : ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
        override fun getSynchronousResult(
            context: Context,
            input: Collection<VKScope>
        ): SynchronousResult<VKAuthenticationResult> =
            SynchronousResult(VKAuthenticationResult.Success(VKAccessToken(storedAccessToken(context))))

        // Never used: the result above is always there, so no activity is started.
        override fun createIntent(context: Context, input: Collection<VKScope>): Intent = Intent()

        override fun parseResult(resultCode: Int, intent: Intent?): VKAuthenticationResult =
            VKAuthenticationResult.Failed(Exception("no VK sign-in screen in the stand-in"))
    }
}
