// Stand-in for the app's VK wrapper callback (over the VK Android SDK's VKApiCallback): the result of
// a VK API request.
package vkauth

interface VkCallback<T> {
    fun onSuccess(response: T?)
    fun onError(error: Exception)
}
