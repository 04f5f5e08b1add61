/*
 * Signs the user in through VK and reports the outcome to the calling activity, or hands sign-in
 * over to PhoneLoginActivity. A successful VK result stores the access token and calls
 * sendLoginRequest. That request posts the token to the "login" endpoint, stores the returned user
 * data in Prefs and finishes with RESULT_OK. Meanwhile a TokenManager fetch runs; its
 * LoginSuccessCallback uploads the stored coordinates through saveLocation on a worker thread and
 * refreshes the messages title.
 */
package ru.fenretia.talnoria.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.ui.binding.LoginBinding
import org.json.JSONObject
import app.talnoria.ApiClient
import app.talnoria.Prefs
import app.talnoria.TokenManager
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.VK
import java.util.HashMap

class LoginActivity: BaseContentActivity() {

    private lateinit var binding: LoginBinding

    private var vkToken: String = ""
    private var firebaseAuthCode: String = ""

    /**
     * The launcher is created as a field, so it already exists before any click; every result it
     * delivers goes to onVkResult.
     */
    private val vkLauncher = VK.login(this) { result ->
        onVkResult(result)
    }
    /**
     * Keeps the activity so that, once the FCM token fetch completes, it can upload the location
     * off the UI thread. It then calls updateMessagesTitle on whichever thread delivered
     * onComplete.
     */
    class LoginSuccessCallback(private val activity: LoginActivity) : TokenManager.TokenCallback {
        override fun onComplete() {
            Thread {
                try { activity.saveLocation() } catch (e: Exception) { e.printStackTrace() }
            }.start()
            activity.updateMessagesTitle()
        }
    }
    class SaveLocationCallback : ApiClient.ResponseCallback {
        override fun onResponse(result: JSONObject?) { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LoginBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)

        setupDrawer()

        // The progress indicator stays hidden until a login request is sent.
        hideProgress()

        binding.authButtonVk.setOnClickListener { v -> onVkLoginClick(v) }
        binding.authPhoneButton.setOnClickListener { v -> onPhoneLoginClick(v) }
    }

    private fun onVkLoginClick(v: View) {
        vkLauncher.launch(arrayListOf(VKScope.OFFLINE))
    }

    private fun onPhoneLoginClick(v: View) {
        val intent: Intent = Intent(this, PhoneLoginActivity::class.java)
        // FORWARD_RESULT makes PhoneLoginActivity's result go to this activity's caller, which is
        // why this one can finish right away.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        startActivity(intent)
        finish()
    }

    private fun onVkResult(result: VKAuthenticationResult) {
        when (result) {
            is VKAuthenticationResult.Success -> {
                android.util.Log.v("talnoria", "vk success true")
                vkToken = result.token.accessToken
                // firebaseAuthCode is cleared, so the request sends it as an empty string next to
                // the VK token.
                firebaseAuthCode = ""
                sendLoginRequest()
            }
            is VKAuthenticationResult.Failed -> {
                android.util.Log.v("talnoria", "vk success false")
            }
        }
    }

    fun sendLoginRequest() {
        val params = HashMap<String, String>()
        params["vk_token"] = vkToken
        params["fbase_auth_code"] = firebaseAuthCode
        showProgress()
        val apiClient = ApiClient(this)
        apiClient.get("login", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                try {
                    // A null response or success=false only hides progress and shows no message. A
                    // missing key makes getBoolean or getString throw, which lands in the catch
                    // and shows the connection toast.
                    if (response != null && response.getBoolean("success")) {
                        val token = response.getString("token")
                        val userId = response.getString("user_id")
                        val userName = response.getString("user_name")
                        val userPhone = response.getString("user_phone")
                        val userVkId = response.getString("user_vkid")
                        val userPhoto = response.getString("user_photo")
                        Prefs.setPreference(this@LoginActivity, "__USER__", userId)
                        // The token is saved before fetchFcmToken starts, because saveLocation
                        // reads __TOKEN__ from Prefs when the fetch completes.
                        Prefs.setPreference(this@LoginActivity, "__TOKEN__", token)
                        val tokenManager = TokenManager(applicationContext, LoginSuccessCallback(this@LoginActivity))
                        tokenManager.fetchFcmToken()
                        Prefs.setPreference(this@LoginActivity, "__USERNAME__", userName)
                        Prefs.setPreference(this@LoginActivity, "__USERPHONE__", userPhone)
                        Prefs.setPreference(this@LoginActivity, "__VKUSER__", userVkId)
                        Prefs.setPreference(this@LoginActivity, "__USERPHOTO__", userPhoto)
                        showUserHeader()
                        val result = Intent()
                        result.putExtra("success", true)
                        result.putExtra("token", token)
                        result.putExtra("user_id", userId)
                        setResult(RESULT_OK, result)
                        finish()
                    } else {
                        hideProgress()
                    }
                } catch (e: Exception) {
                    hideProgress()
                    android.util.Log.v("talnoria", "json error", e)
                    Toast.makeText(this@LoginActivity, getText(ru.fenretia.talnoria.R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    fun saveLocation() {
        val latitude = Prefs.getPreference(applicationContext, "__LATITUDE__", "")
        val longitude = Prefs.getPreference(applicationContext, "__LONGITUDE__", "")
        val token = Prefs.getPreference(applicationContext, "__TOKEN__", "")
        // A request is sent only when both coordinates are stored; the token is passed exactly as
        // read from Prefs.
        if (latitude != "" && longitude != "") {
            val params = HashMap<String, String>()
            params["token"] = token
            params["lat"] = latitude
            params["lng"] = longitude
            val apiClient = ApiClient(this)
            apiClient.get("saveUserGeoData", params, SaveLocationCallback())
        }
    }
}
