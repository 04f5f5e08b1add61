/*
 * Drives the new-post screen against the stub server. The type and category spinners fill from the
 * server, photos arrive through a simulated system picker, and publishing ends in a share-offer
 * dialog, after which the saved post is read back with the api helper. One test walks the publish
 * checks in the order the screen reports them. Another edits a post whose first photo URL cannot
 * load, and a third checks DropdownAdapter.indexOfId. Helpers such as signIn, place, click, text
 * and the dialog readers are shared with the other post tests.
 */
package ru.fenretia.talnoria.post

import android.app.Activity
import android.content.*
import android.os.Looper
import android.provider.MediaStore
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import app.adapters.DropdownAdapter
import java.io.ByteArrayInputStream
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import ru.fenretia.talnoria.*
import ru.fenretia.talnoria.activities.*

@RunWith(RobolectricTestRunner::class)
class AddPostActivityTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val spinners = RealSpinners()
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun open(): AddPostActivity {
        val activity = Robolectric.buildActivity(AddPostActivity::class.java).setup().get()
        // Spinner items come from the server after setup, so every test waits here for the 5 type
        // entries before reading any spinner.
        assertTrue(idleUntil { activity.findViewById<Spinner>(R.id.typeSpinner).count == 5 })
        return activity
    }

    private fun select(activity: Activity, id: Int, position: Int) {
        activity.findViewById<Spinner>(id).setSelection(position)
        // With RealSpinners on, the selection listener runs through the main looper. Idling it
        // makes the screen react, for example by showing the price field, before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun describe(activity: Activity, text: String) {
        activity.findViewById<TextView>(R.id.descriptionInput).text = text
    }

    /** Answers the picker's ACTION_GET_CONTENT request with these gallery images, as the system picker does. */
    private fun pick(activity: Activity, ids: LongRange) {
        // Takes the request the screen started for a result. Checking its action and MIME type
        // ties the test to an image GET_CONTENT request.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", request.action to request.type)
        val uris = ids.map { ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it) }
        // Each URI gets its own JPEG supplier so the content resolver can open every picked image.
        // The first URI seeds the ClipData and the rest are added as items, as a multi-select
        // result carries them.
        uris.forEach { shadowOf(activity.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(jpeg()) } }
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    @Test
    fun publishNewPost() {
        signIn(app)
        place(app)
        val activity = open()
        // Seven categories including the prompt row. Both spinners start on their select_category
        // and select_type prompts.
        assertEquals(7, activity.findViewById<Spinner>(R.id.categorySpinner).count)
        assertEquals(app.getString(R.string.select_category), selected(activity, R.id.categorySpinner))
        assertEquals(app.getString(R.string.select_type), selected(activity, R.id.typeSpinner))
        assertEquals("Москва, Сокол", text(activity, R.id.placeText))
        // The price field stays hidden until type position 4, For sale, is chosen.
        assertFalse(shown(activity, R.id.priceInput))
        select(activity, R.id.typeSpinner, 4)
        assertEquals("For sale", selected(activity, R.id.typeSpinner))
        assertTrue(shown(activity, R.id.priceInput))
        activity.findViewById<TextView>(R.id.priceInput).text = "900"
        select(activity, R.id.categorySpinner, 4)
        describe(activity, "Radio, works, batteries included")

        click(activity, R.id.addPhotoButton)
        // Three images (ids 101 to 103) give three bitmaps and three dots. Removing the first
        // leaves two.
        pick(activity, 101L..103L)
        assertTrue(idleUntil { activity.photoAdapter.bitmaps.size == 3 })
        val dots = activity.findViewById<ViewGroup>(R.id.dotsLayout)
        assertEquals(3, dots.childCount)
        assertEquals("Добавлено фото: 3 из 10", text(activity, R.id.morePhotoText))
        activity.findViewById<ViewGroup>(R.id.photoPager).getChildAt(0).findViewById<android.view.View>(R.id.removephoto).performClick()
        assertEquals(2, activity.photoAdapter.bitmaps.size)
        assertEquals(2, dots.childCount)
        click(activity, R.id.addMorePhotoButton)
        // Twelve more are offered on top of the two kept, 14 in all, but only 10 remain, so the
        // screen caps the total at 10.
        pick(activity, 104L..115L)
        assertTrue(idleUntil { dots.childCount == 10 && activity.photoAdapter.bitmaps.size == 10 })
        assertEquals("Добавлено фото: 10 из 10", text(activity, R.id.morePhotoText))

        click(activity, R.id.publishButton)
        // Uploading ten photos takes longer, so this wait is given 20 000 ms.
        assertTrue(idleUntil(20_000) { dialogMessage() == app.getString(R.string.share_friends_offer) })
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The post id is read from the share link, which must end in
        // post/<id>?utm=mobile_share_android.
        val id = Regex("post/(\\d+)\\?utm=mobile_share_android$").find(link)!!.groupValues[1]
        // Cancelling the share chooser must still send the user to MainActivity in mode my and
        // finish this screen.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name to "my", main.component!!.className to main.getStringExtra("mode"))
        assertTrue(activity.isFinishing)

        val post = api("getPost", "parsed_id" to id).getJSONObject("post")
        // The stored post must carry the typed text and price, id 4 for both spinners set to
        // position 4, and all 10 photos.
        assertEquals(listOf("Radio, works, batteries included", "900", "4", "4", "10"), listOf(post.getString("text"),
            post.getString("price"), post.getString("category_id"), post.getString("type_id"), post.getJSONArray("photos").length().toString()))
    }

    @Test
    fun publishChecksInOrder() {
        signIn(app)
        val activity = open()
        // Each refusal shows its message in a Snackbar. Because the checks run in a fixed order,
        // each step fixes only the problem just reported and expects the next one.
        fun refused(message: Int) {
            click(activity, R.id.publishButton)
            assertTrue(idleUntil { app.getString(message) in snacks(activity) })
        }
        // With no place in Prefs, the place check is reported before the category check.
        refused(R.string.specify_the_place_of_the_deal)
        place(app)
        refused(R.string.select_category)
        select(activity, R.id.categorySpinner, 2)
        refused(R.string.select_type)
        select(activity, R.id.typeSpinner, 1)
        // A description of only spaces counts as empty.
        describe(activity, "   ")
        refused(R.string.enter_a_description)
        describe(activity, "  Pram!  ")
        refused(R.string.description_must_be_more_than_10_characters)
        describe(activity, " Pram, blue ")
        refused(R.string.upload_at_least_one_photo)
        // Type position 3 needs no photo: with no photos added, publishing now reaches the share
        // dialog.
        select(activity, R.id.typeSpinner, 3)
        click(activity, R.id.publishButton)
        assertTrue(idleUntil { dialogMessage() == app.getString(R.string.share_friends_offer) })
    }

    @Test
    fun editLoadsThePhotosAfterABrokenOne() {
        // Makes a one-photo post for the signed-in user, then puts an unreachable URL ahead of its
        // real photo in images_json.
        val photos = api("getPost", "parsed_id" to newPost(signIn(app).getString("token"), 1)).getJSONObject("post").getJSONArray("photos")
        val images = org.json.JSONArray().put(org.json.JSONObject().put("parsedphoto_biglink", "http://127.0.0.1:8181/photos/gone.jpg")).put(photos[0])
        val edit = Robolectric.buildActivity(AddPostActivity::class.java, Intent().putExtra("images_json", images.toString())).setup().get()
        // The broken first image must not stop the second from loading, and the progress overlay
        // must hide, leaving one bitmap.
        assertTrue(idleUntil { edit.photoAdapter.bitmaps.size == 1 && !shown(edit, R.id.progressBarHolder) })
    }

    @Test
    fun dropdownIndexOfId() {
        val adapter = DropdownAdapter(app, true)
        // An empty adapter gives -1. Once filled, ids match exactly as strings: the prompt's empty
        // id is found at 0, and unknown ids, including the text null, give -1.
        assertEquals(-1, adapter.indexOfId(""))
        adapter.setItems(arrayListOf(mapOf("name" to "Choose", "id" to ""), mapOf("name" to "Sale", "id" to "4"), mapOf("name" to "Pets", "id" to "14")))
        assertEquals(listOf(0, 1, 2, -1, -1), listOf("", "4", "14", "1", "null").map { adapter.indexOfId(it) })
    }
}
