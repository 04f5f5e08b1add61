/*
 * Gets this device's Firebase messaging token, saves it locally and sends it to the server with
 * the user token and app version code. It then stores the unread count and ads mode that the
 * server returns. fetchFcmToken starts the flow and calls sendFcmTokenToServer only after Firebase
 * answers. The listener hears onComplete only once the server's reply arrives.
 */
package app.talnoria

import android.content.Context
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

open class TokenManager(context: Context, private val listener: TokenCallback?)
{
    /**
     * Held weakly, so a pending token request does not keep the context alive. If the context has
     * been collected, nothing is sent and the listener is never called.
     */
    private val contextRef = WeakReference(context)
    private var fcmToken = ""

    interface TokenCallback
    {
        fun onComplete()
    }

    /**
     * The map is non-null, so ApiClient posts it as a form. A missing package entry or any other
     * throw is logged, and the listener is not called. The long version code is cut to an Int.
     */
    private fun sendFcmTokenToServer()
    {
        try {
            contextRef.get()?.let {
                val params = HashMap<String, String>()
                val userToken = Prefs.getPreference(it, "__TOKEN__", "")
                val packageInfo = it.packageManager.getPackageInfo(it.packageName, 0)
                val code = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
                params["token"] = userToken
                params["user_api"] = "$code"
                params["fcm_token"] = fcmToken

                ApiClient(it).get("saveFcmToken", params, object : ApiClient.ResponseCallback {
                    @Throws(JSONException::class)
                    override fun onResponse(json: JSONObject?) {
                        if (json != null) {
                            if (json.has("unread")) {
                                val unread = json.getString("unread")
                                Prefs.setPreference(it, "__UNREAD__", unread)
                            }
                            if (json.has("adsmode")) {
                                val adsmode = json.getString("adsmode")

                                Log.v("adsmode", adsmode)

                                Prefs.setPreference(it, "__ADSMODE__", adsmode)
                            }
                        }

                        // Called even when the reply is null, so the listener cannot assume the
                        // prefs were updated.
                        listener?.onComplete()
                    }
                })
            }
        } catch (e: Exception){
            Log.v("talnoria", "network error", e)
        }
    }

    /**
     * A failed token fetch stores ads mode "y" and stops, sending nothing and skipping the
     * listener. A success with a null result still sends, with an empty fcm_token.
     */
    fun fetchFcmToken()
    {
        val context = contextRef.get()
        FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task: Task<String> ->
                    if (!task.isSuccessful) {
                        // on failure, store ads mode "y" in prefs
                        context?.let { Prefs.setPreference(it, "__ADSMODE__", "y") }

                        return@addOnCompleteListener
                    }
                    task.result?.let {
                        fcmToken = it

                        context?.let { c ->
                            Prefs.setPreference(c, "__FCMTOKEN__", fcmToken)
                        }
                    }

                    sendFcmTokenToServer()
                }
    }
}
