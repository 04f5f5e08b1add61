/*
 * Sends requests to the server whose base address comes from the api_url string resource and hands
 * each parsed JSON reply to a ResponseCallback. get turns a parameter map into a form body and
 * passes it to enqueue, which runs the call on OkHttp's background threads. Each result that
 * reaches the callback is posted through a main-thread Handler. showError runs first, so any error
 * toast and session clearing happen before the caller sees the reply. Failures arrive as null.
 */
package app.talnoria

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import ru.fenretia.talnoria.R

class ApiClient(private val context: Context)
{
    /**
     * Bound to the main looper, so Toasts and the caller's UI work run on the UI thread rather
     * than on OkHttp's worker thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    interface ResponseCallback
    {
        @Throws(JSONException::class)
        fun onResponse(json: JSONObject?)
    }

    /**
     * A null map sends a GET with no body. Any non-null map, even an empty one, becomes a form
     * body, which makes the request a POST.
     */
    fun get(url: String, params: Map<String, String>?, callback: ResponseCallback?): Call
    {
        var formBody: FormBody? = null

        if (params != null) {
            val formBuilder = FormBody.Builder()
            for ((key, value) in params) {
                formBuilder.add(key, value)
            }
            formBody = formBuilder.build()
        }

        return enqueue(url, formBody, callback)
    }

    /**
     * The path is appended to the api_url resource with no separator added. The returned Call can
     * be cancelled. OkHttp then reports the cancel through onFailure, so the callback still
     * receives null.
     */
    fun enqueue(url: String, requestBody: RequestBody?, callback: ResponseCallback?): Call {
        val client = OkHttpClient()
        val requestBuilder = Request.Builder().url(context.getString(R.string.api_url) + url)

        if (requestBody != null) {
            requestBuilder.post(requestBody)
        }

        val request = requestBuilder.build()

        val call = client.newCall(request)

        call.enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                response.use { res ->
                    if (!res.isSuccessful) return onFailure(call, IOException("Unexpected code $res"))

                    // Response sent from the server.
                    // This variable cannot be used outside the onResponse method.
                    val responseData = res.body?.string()

                    // When the response has no body at all, nothing is posted and the callback is
                    // never invoked.
                    responseData?.let {
                        handler.post {
                            // A body that isn't JSON, such as an HTML error page, reaches the
                            // callback as null.
                            val json = try { JSONObject(it) } catch (e: JSONException) { null }

                            // Runs before the callback, so a needAuth reply has already cleared
                            // the stored session by the time the caller handles it.
                            showError(context, json)

                            callback?.onResponse(json)
                        }
                    }
                }
            }

            // Network failures and error statuses are printed and reach the callback as null, on
            // the main thread.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                handler.post { callback?.onResponse(null) }
            }
        })

        return call
    }

    companion object
    {
        // Shows the server's error text as a long Toast unless it is empty. When error_code is
        // needAuth, it blanks the six stored user keys. error_code is checked only when an error
        // field exists. A null json or context does nothing, and JSON lookups that throw are
        // logged.
        fun showError(context: Context?, json: JSONObject?) {
            try {
                json?.let {
                    if(it.has("error") && context != null) {
                        val text = json.getString("error")

                        if(text.isNotEmpty()) {
                            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                        }

                        if(it.has("error_code")) {
                            if (it.getString("error_code") == "needAuth") {
                                Prefs.setPreference(context, "__TOKEN__", "")
                                Prefs.setPreference(context, "__USER__", "")
                                Prefs.setPreference(context, "__VKUSER__", "")
                                Prefs.setPreference(context, "__USERNAME__", "")
                                Prefs.setPreference(context, "__USERPHONE__", "")
                                Prefs.setPreference(context, "__USERPHOTO__", "")
                            }
                        }
                    }
                }
            }
            catch (e: Exception) {
                Log.v("talnoria", "json error", e)
            }
        }
    }
}
