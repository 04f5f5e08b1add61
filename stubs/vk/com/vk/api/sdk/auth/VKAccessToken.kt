// Stand-in for the VK Android SDK's VKAccessToken (com.vk.api.sdk.auth): the token a sign-in gives.
package com.vk.api.sdk.auth

/**
 * Only the token string is kept here; the SDK's class also carries the user id.
 */
class VKAccessToken(val accessToken: String)
