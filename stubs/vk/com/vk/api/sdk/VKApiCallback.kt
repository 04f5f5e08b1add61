// Stand-in for the VK Android SDK's VKApiCallback (com.vk.api.sdk): the result of a VK API call.
package com.vk.api.sdk

interface VKApiCallback<in T> {
    fun success(result: T)
    fun fail(error: Exception)
}
