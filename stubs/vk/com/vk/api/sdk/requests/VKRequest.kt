// Stand-in for the VK Android SDK's VKRequest (com.vk.api.sdk.requests): a VK API method with its
// parameters; subclasses turn the reply into their result in parse.
package com.vk.api.sdk.requests

import org.json.JSONObject

open class VKRequest<T>(val method: String) {
    internal val params = LinkedHashMap<String, String>()

    /** A null value is left out. */
    fun addParam(name: String, value: String?) {
        if (value != null) {
            params[name] = value
        }
    }

    /** Called with the whole reply, {"response": ...}. */
    open fun parse(responseJson: JSONObject): T {
        throw UnsupportedOperationException("$method: parse is not overridden")
    }
}
