/*
 * Builds a VK wall.getComments request for one post, sorted newest first with the extended flag
 * on. It returns the reply JSON unchanged.
 */
package app.talnoria

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class WallCommentsRequest(ownerId: String, postId: String, count: String) : VKRequest<JSONObject>(
        "wall.getComments"
) {
    init {
        addParam("owner_id", ownerId)
        addParam("post_id", postId)
        addParam("count", count)
        addParam("sort", "desc")
        addParam("extended", "1")
    }


    override fun parse(responseJson: JSONObject): JSONObject {
        return responseJson
    }
}
