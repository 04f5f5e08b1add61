/*
 * Holds helpers shared by the post tests, plus the tests of the post detail screen. Posts are made
 * directly on the stub server with newPost and users with phoneUser or signIn. Each next screen is
 * built from the intent the previous one started, so tests follow the app's own hand-offs. Views
 * are read through small helpers: shown checks VISIBLE, snacks walks the whole window for Snackbar
 * texts, and resId recovers the drawable resource an ImageView shows. The tests cover another
 * user's post, the full-screen photo pager, editing and deleting one's own post, and VK comments
 * read as a guest.
 */
package ru.fenretia.talnoria.post

import android.app.Activity
import android.content.*
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.talnoria.Prefs
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.*
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.fenretia.talnoria.*
import ru.fenretia.talnoria.activities.*

/** Spinners select as on a device (by default Robolectric calls the listener at once, with no view). */
class RealSpinners : ExternalResource() {
    private val key = "robolectric.useRealSpinnerSelection"
    private var was: String? = null
    // System.setProperty returns the previous value, which is kept so after can tell whether the
    // property was unset before this rule ran.
    override fun before() { was = System.setProperty(key, "true") }
    override fun after() { if (was == null) System.clearProperty(key) }
}

/** A user with a phone: VK login, then the phone check. */
internal fun phoneUser(): JSONObject {
    // Each call logs in with a fresh random VK token, so every phoneUser is a new account.
    val user = api("login", "vk_token" to "post-vk-" + UUID.randomUUID(), "fbase_auth_code" to "")
    // Gives an 11-digit number, 7900 followed by 7 random digits, so separate users seldom share a
    // phone.
    val phone = "7900" + (1000000..9999999).random()
    val verify = api("sendVerifyCall", "user_phone" to phone, "use4digits" to "1").getString("verify_token")
    // The code comes from StubServerRule.lastCode for this phone; the !! fails the test if there
    // is none.
    api("checkVerifyCode", "token" to user.getString("token"), "verify_token" to verify, "code" to StubServerRule.lastCode(phone)!!)
    // put adds the phone to the login JSON and returns the same object, for tests that dial the
    // author.
    return user.put("user_phone", phone)
}

internal const val TABLE = "Oak table, 120 cm, a few scratches"

/** A type-4 post with [photos] JPEGs, sent to savePost as the app sends it; returns its parsed_id. */
internal fun newPost(token: String, photos: Int): String {
    // Form fields follow the app's savePost upload: category 3, type 4, price 700, a fixed Moscow
    // point and district 2, which the detail screen shows as Северный.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", token)
        .addFormDataPart("category_id", "3").addFormDataPart("type_id", "4").addFormDataPart("post_text", TABLE)
        .addFormDataPart("post_price", "700").addFormDataPart("lat", "55.7577").addFormDataPart("lng", "37.6156")
        .addFormDataPart("location_name", "Moscow").addFormDataPart("district_id", "2")
    // Parts are named file0, file1 and so on, one per photo, each an 8 by 6 JPEG from jpeg().
    repeat(photos) { body.addFormDataPart("file$it", "file$it.jpg", jpeg().toRequestBody("image/jpg".toMediaType())) }
    val request = Request.Builder().url("http://127.0.0.1:8181/api/savePost").post(body.build()).build()
    // use closes the response. The parsed_id in the JSON reply is the id that getPost and the
    // detail screen take.
    OkHttpClient().newCall(request).execute().use { return JSONObject(it.body!!.string()).getString("parsed_id") }
}

/**
 * Stores a last location in Prefs. AddPostActivity shows it as the place (Москва, Сокол), and it
 * passes the place check.
 */
internal fun place(app: Context) = listOf("__PREFS_LAST_LOCATION__" to "Москва, Сокол", "__LAST_LATITUDE__" to "55.805",
    "__LAST_LONGITUDE__" to "37.515").forEach { Prefs.setPreference(app, it.first, it.second) }

/**
 * Encodes a blank 8 by 6 RGB image with ImageIO on the JVM. The bytes serve both as upload parts
 * and as picker content.
 */
internal fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also {
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
}.toByteArray()

/**
 * Takes the last started intent, checks it targets type, and builds that activity from the same
 * intent, so its extras pass on unchanged.
 */
internal fun <T : Activity> next(from: Activity, type: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

internal fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

internal fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

internal fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

/**
 * Dropdown items are maps, and the label they show is the name entry.
 */
internal fun selected(activity: Activity, id: Int) = (activity.findViewById<Spinner>(id).selectedItem as Map<*, *>)["name"]

internal fun dialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Gives null unless the latest dialog is an AlertDialog that is still showing, so an earlier
 * dismissed dialog does not match.
 */
internal fun dialogMessage() =
    (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/**
 * Walks every view under the decor view and keeps the Material snackbar text views, so a message
 * counts only while its Snackbar is attached.
 */
internal fun snacks(activity: Activity) = views(activity.window.decorView)
    .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }

private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()

/**
 * Robolectric's drawable shadow records the resource id a drawable was made from, which is how
 * icon swaps are compared.
 */
private fun resId(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val spinners = RealSpinners()
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun open(id: String): DetailActivity {
        val activity = Robolectric.buildActivity(DetailActivity::class.java, Intent().putExtra("parsed_id", id)).setup().get()
        // The user name is filled once the post has loaded, so a non-empty name means the detail
        // data has arrived.
        assertTrue(idleUntil { text(activity, R.id.userName).isNotEmpty() })
        return activity
    }

    @Test
    fun anotherUsersPost() {
        val author = phoneUser()
        val id = newPost(author.getString("token"), 2)
        signIn(app)
        val activity = open(id)
        // On a fresh post the price gets a ₽ suffix, district 2 reads Северный, views show 1 after
        // this open, and the counter starts at 1 из 2.
        assertEquals(listOf(TABLE, "700 ₽", "Северный", "1", "1 из 2"),
            listOf(R.id.text, R.id.price, R.id.place, R.id.viewsValue, R.id.imageCount).map { text(activity, it) })
        assertTrue(shown(activity, R.id.buttonCall) && shown(activity, R.id.buttonMessage))
        assertFalse(shown(activity, R.id.buttonEdit) || shown(activity, R.id.buttonDelete) || shown(activity, R.id.adViewYandex))

        // Two clicks: the first marks the favourite (filled icon), the second unmarks it (border
        // icon).
        for (icon in listOf(R.drawable.ic_favorite_white_24dp, R.drawable.ic_favorite_border_white_24dp)) {
            click(activity, R.id.imageFavorite)
            assertTrue(idleUntil { resId(activity.findViewById(R.id.imageFavorite)) == icon })
        }

        click(activity, R.id.buttonCall)
        // The dial URI is tel:+ followed by the stored phone, which starts with 7.
        assertEquals("tel:+" + author.getString("user_phone"), shadowOf(activity).nextStartedActivity.data.toString())
        click(activity, R.id.buttonMessage)
        val message = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(MessageActivity::class.java.name, author.getString("user_id"), TABLE),
            listOf(message.component!!.className, message.getStringExtra("user_id"), message.getStringExtra("parsed_text")))
        click(activity, R.id.addClaim)
        assertEquals(id, shadowOf(activity).nextStartedActivity.getStringExtra("parsed_id"))
        // Sharing goes through a chooser, so the text is read from the wrapped EXTRA_INTENT.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("post/$id?utm=mobile_share_android"))
        click(activity, R.id.userinfo)
        assertEquals(author.getString("user_id"), next(activity, ProfileActivity::class.java).intent.getStringExtra("user_id"))
    }

    @Test
    fun fullScreenPhotos() {
        val detail = open(newPost(signIn(app).getString("token"), 3))
        val pager = detail.findViewById<ViewPager>(R.id.viewPager)
        // Moving to index 1 updates the counter to 2 из 3. The full-screen viewer must open on the
        // same index with dot 1 lit.
        pager.currentItem = 1
        assertEquals("2 из 3", text(detail, R.id.imageCount))
        (pager.getChildAt(1) as ViewGroup).findViewById<View>(R.id.imageView).performClick()
        val full = next(detail, FullScreenImage::class.java)
        val fullPager = full.findViewById<ViewPager>(R.id.viewPager)
        val dots = full.findViewById<ViewGroup>(R.id.dotsLayout)
        // Gives one boolean per dot, true where the dot shows ic_dot_on.
        fun on() = (0 until dots.childCount).map { resId(dots.getChildAt(it)) == R.drawable.ic_dot_on }
        assertEquals(1, fullPager.currentItem)
        assertEquals(listOf(false, true, false), on())
        fullPager.currentItem = 2
        assertEquals(listOf(false, false, true), on())
        click(full, R.id.btnClose)
        assertTrue(full.isFinishing)
    }

    @Test
    fun ownPostEditAndDelete() {
        val id = newPost(signIn(app).getString("token"), 2)
        val detail = open(id)
        // On the author's own post, edit and delete show while call and message hide.
        assertTrue(shown(detail, R.id.buttonEdit) && shown(detail, R.id.buttonDelete))
        assertFalse(shown(detail, R.id.buttonCall) || shown(detail, R.id.buttonMessage))

        // A place is stored first so that publishing the edit passes the place check.
        place(app)
        click(detail, R.id.buttonEdit)
        val edit = next(detail, AddPostActivity::class.java)
        assertTrue(detail.isFinishing)
        // The edit screen fills from the post, including both photos and type For sale, before its
        // fields are compared.
        assertTrue(idleUntil { edit.photoAdapter.bitmaps.size == 2 && selected(edit, R.id.typeSpinner) == "For sale" })
        assertEquals(listOf(app.getString(R.string.editing_a_record), TABLE, "700", "Furniture", "Северный"), listOf(edit.title,
            text(edit, R.id.descriptionInput), text(edit, R.id.priceInput), selected(edit, R.id.categorySpinner), selected(edit, R.id.districtSpinner)))
        assertTrue(shown(edit, R.id.priceInput))

        edit.findViewById<TextView>(R.id.descriptionInput).text = "Oak table, 120 cm, now polished"
        click(edit, R.id.publishButton)
        assertTrue(idleUntil { dialogMessage() == app.getString(R.string.share_friends_offer) })
        // Declining the share offer still opens the my mode screen. The server must still hold 2
        // photos, so changing the text keeps the photos.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("my", shadowOf(edit).nextStartedActivity.getStringExtra("mode"))
        val post = api("getPost", "parsed_id" to id).getJSONObject("post")
        assertEquals("Oak table, 120 cm, now polished" to 2, post.getString("text") to post.getJSONArray("photos").length())

        val again = open(id)
        click(again, R.id.buttonDelete)
        // Confirming the delete dialog finishes the screen and returns to MainActivity, after
        // which getPost reports success false.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(idleUntil { again.isFinishing })
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertFalse(api("getPost", "parsed_id" to id).getBoolean("success"))
    }

    private fun comments(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        assertTrue(idleUntil { list.childCount > 0 })
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            // Only rows laid out as children are read. Each date must have the dd.MM.yyyy HH:mm
            // shape.
            assertTrue((it.findViewById<TextView>(R.id.comment_date).text).matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
            it.findViewById<TextView>(R.id.user_name).text.toString() + ": " + it.findViewById<TextView>(R.id.comment_description).text
        }
    }

    @Test
    fun vkPostAsGuest() {
        // Post 3 is a VK post from the stub server. As a guest, the favourite click must start
        // LoginActivity for a result instead of toggling.
        val activity = open("3")
        assertTrue(idleUntil { shown(activity, R.id.commentpanel) })
        assertEquals("Олег Новиков" to "Мария, есть и те, и другие. Напишите в личку.", text(activity, R.id.commenttitle) to text(activity, R.id.commenttext))
        click(activity, R.id.button)
        assertEquals("https://vk.com/wall-100200_501", shadowOf(activity).nextStartedActivity.data.toString())
        click(activity, R.id.imageFavorite)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

        click(activity, R.id.commentpanel)
        assertEquals(listOf("Мария Соколова: Какие милые! Мальчики или девочки?",
            "Олег Новиков: Мария, есть и те, и другие. Напишите в личку."), comments(next(activity, VKCommentActivity::class.java)))
    }

    @Test
    fun commentWithTwoMentions() {
        val activity = open("6")
        assertTrue(idleUntil { shown(activity, R.id.commentpanel) })
        assertEquals("Иван, Олег, планшет ещё продаётся.", text(activity, R.id.commenttext))
        click(activity, R.id.commentpanel)
        // The same comment text must appear in the panel and, after its author's name, as the last
        // row of the comment list.
        assertEquals("Мария Соколова: Иван, Олег, планшет ещё продаётся.", comments(next(activity, VKCommentActivity::class.java)).last())
    }
}
