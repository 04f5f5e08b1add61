// Stand-in for the app's VK wrapper (over the VK Android SDK's sign-in and VK.execute): sign-in
// starts no VK screen and answers at once with Success; the token is random, made once per install
// and kept in this stand-in's own preferences file. Requests hand on to VK.execute.
package vkauth

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.requests.VKRequest
import java.util.UUID

object VkAuth {
    private const val PREFS_NAME = "vk_auth_stand_in"
    private const val KEY_ACCESS_TOKEN = "access_token"

    fun register(
        activity: ComponentActivity,
        callback: (VkAuthResult) -> Unit
    ): ActivityResultLauncher<Collection<VkScope>> =
        activity.registerForActivityResult(SignIn()) { result -> callback(result) }

    fun <T> request(request: VKRequest<T>, callback: VkCallback<T>) {
        VK.execute(request, object : VKApiCallback<T> {
            override fun success(result: T) {
                callback.onSuccess(result)
            }

            override fun fail(error: Exception) {
                callback.onError(error)
            }
        })
    }

    private fun accessToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var token = prefs.getString(KEY_ACCESS_TOKEN, null)
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY_ACCESS_TOKEN, token).apply()
        }
        VK.accessToken = token
        return token
    }

    private class SignIn : ActivityResultContract<Collection<VkScope>, VkAuthResult>() {
        override fun getSynchronousResult(
            context: Context,
            input: Collection<VkScope>
        ): SynchronousResult<VkAuthResult> =
            SynchronousResult(VkAuthResult.Success(VkAccessToken(accessToken(context))))

        // Never used: the result above is always there, so no activity is started.
        override fun createIntent(context: Context, input: Collection<VkScope>): Intent = Intent()

        override fun parseResult(resultCode: Int, intent: Intent?): VkAuthResult =
            VkAuthResult.Failure(Exception("no VK sign-in screen in the stand-in"))
    }
}
