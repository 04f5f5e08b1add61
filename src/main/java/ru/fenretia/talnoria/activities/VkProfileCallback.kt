/*
 * Handles the VK wall comments reply for DetailActivity. It picks the first comment whose text is
 * still non-empty after mention markup is removed, shows that text, then looks for its author
 * among the reply's profiles to show the name and photo. The comment panel becomes visible only
 * when such a comment was found. Failures and malformed replies are only logged.
 */
package ru.fenretia.talnoria.activities

import android.util.Log
import android.view.View

import com.bumptech.glide.Glide

import com.vk.api.sdk.VKApiCallback

import org.json.JSONObject

import ru.fenretia.talnoria.R

import com.bumptech.glide.request.RequestOptions

/**
 * In the shown call both parameters are the same DetailActivity: activity supplies the views and
 * strings, and context is given to Glide.
 */
class VkProfileCallback(private val activity: DetailActivity, private val context: DetailActivity) : VKApiCallback<JSONObject> {
    override fun fail(error: Exception) {
        Log.v("talnoria-vk-err", error.toString())
    }

    override fun success(result: JSONObject) {
        Log.v("talnoria-vk", result.toString())
        try {
            val data = result.getJSONObject("response")
            val items = data?.getJSONArray("items")
            val commentAuthorId = items?.let { itemsArray ->
                var authorId: Int? = null
                for (i in 0 until itemsArray.length()) {
                    val comment = itemsArray[i] as JSONObject
                    // The pattern turns mention markup such as "[id1|Ann], hi" into "Ann, hi". A
                    // comment that is empty after this is skipped.
                    if (Regex("\\[.*?\\|(.*?)]").replace(comment.getString("text"), "$1").isNotEmpty()) {
                        activity.binding.commenttext.text =
                            Regex("\\[.*?\\|(.*?)]").replace(comment.getString("text"), "$1")
                        authorId = comment.getInt("from_id")
                        break
                    }
                }
                authorId
            }
            if (commentAuthorId != null) {
                data?.getJSONArray("profiles")?.let { profiles ->
                    for (i in 0 until profiles.length()) {
                        val profile = profiles[i] as JSONObject
                        // from_id is matched against each profile id. With no match the panel
                        // still shows the comment text, without a new name or photo.
                        if (profile.getInt("id") == commentAuthorId) {
                            activity.binding.commenttitle.text =
                                activity.getString(
                                    R.string.user_name_template,
                                    profile.getString("first_name"),
                                    profile.getString("last_name")
                                )
                            Glide.with(context)
                                .load(profile.getString("photo_100"))
                                .placeholder(R.drawable.progress_animation)
                                .override(40, 40).centerCrop()
                                .apply(
                                    RequestOptions.circleCropTransform()
                                )
                                .into(activity.binding.commentphoto)
                            break
                        }
                    }
                }
                activity.binding.commentpanel.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            Log.v("talnoria", "json error", e)
        }
    }
}
