// Stand-in for the app's VK sign-in wrapper (over the VK Android SDK's VKAuthenticationResult): how a
// sign-in ended.
package vkauth

sealed class VkAuthResult {
    class Success(val token: VkAccessToken) : VkAuthResult()

    class Failure(val exception: Exception) : VkAuthResult()
}
