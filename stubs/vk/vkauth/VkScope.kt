// Stand-in for the app's VK sign-in wrapper (over the VK Android SDK's VKScope): the access asked for.
package vkauth

enum class VkScope {
    OFFLINE
}
