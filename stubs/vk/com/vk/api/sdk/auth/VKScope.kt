// Stand-in for the VK Android SDK's VKScope (com.vk.api.sdk.auth): the access asked for.
package com.vk.api.sdk.auth

/**
 * Only OFFLINE is defined here; the SDK's enum lists many more scopes, such as WALL and FRIENDS.
 */
enum class VKScope {
    OFFLINE
}
