// Stand-in for the app's VK sign-in wrapper (over the VK Android SDK's VKAccessToken): the token a
// sign-in gives.
package vkauth

class VkAccessToken(val accessToken: String)
