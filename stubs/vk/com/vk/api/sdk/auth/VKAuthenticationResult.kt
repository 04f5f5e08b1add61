// Stand-in for the VK Android SDK's VKAuthenticationResult (com.vk.api.sdk.auth): how a sign-in ended.
package com.vk.api.sdk.auth

sealed class VKAuthenticationResult {
    class Success(val token: VKAccessToken) : VKAuthenticationResult()

    class Failed(val exception: Exception) : VKAuthenticationResult()
}
