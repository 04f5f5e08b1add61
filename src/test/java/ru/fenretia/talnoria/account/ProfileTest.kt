/*
 * Profile screen tests against the stub server. Users are made directly through the API: phoneUser
 * passes the phone check with the code the server reports. The other helpers open ProfileActivity,
 * list the visible action buttons, and click a button to catch the intent it starts. The tests
 * cover another user's profile seen by a signed-in viewer, one's own phone and VK profiles, and a
 * guest's view. They check the texts, the visible buttons, the paging of reviews, and what each
 * button opens.
 */
package ru.fenretia.talnoria.account

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.talnoria.Prefs
import com.google.android.material.navigation.NavigationView
import java.util.UUID
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.*
import ru.fenretia.talnoria.api
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val server = StubServerRule()
    private val context = RuntimeEnvironment.getApplication()

    private fun pref(key: String) = Prefs.getPreference(context, key, "")
    /**
     * Every preference a sign-in writes; logout must leave each of them empty.
     */
    private val keys = listOf("__TOKEN__", "__USER__", "__VKUSER__", "__USERNAME__", "__USERPHONE__", "__USERPHOTO__")
    private fun phoneUser(): JSONObject {
        // A random number starting with 79, so each call makes a new phone user; e.g. 79 followed
        // by 123456789.
        val phone = "79" + (1..9).map { Random.nextInt(10) }.joinToString("")
        val verify = api("sendVerifyCall", "user_phone" to phone, "use4digits" to "1").getString("verify_token")
        // The code is read back from the server itself, and the checkVerifyCode reply is the
        // user's login data, with token and user_id.
        return api("checkVerifyCode", "verify_token" to verify, "code" to StubServerRule.lastCode(phone)!!)
    }

    private fun open(userId: String): ProfileActivity {
        val intent = Intent(context, ProfileActivity::class.java).putExtra("user_id", userId)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        assertTrue(idleUntil { profile.findViewById<EditText>(R.id.username).text.isNotEmpty() })
        return profile
    }

    /**
     * Returns the resource names of the visible buttons in this fixed order, so each test compares
     * the whole set with one list.
     */
    private fun shown(profile: ProfileActivity) = listOf(R.id.buttonEditprofile, R.id.buttonMessage, R.id.buttonCall, R.id.buttonInvk,
        R.id.buttonComment, R.id.authButtonVk, R.id.authPhoneButton, R.id.hidePhone, R.id.buttonLogout)
        .filter { profile.findViewById<View>(it).visibility == View.VISIBLE }
        .map { profile.resources.getResourceEntryName(it) }

    private fun text(profile: ProfileActivity, id: Int) = profile.findViewById<TextView>(id).text.toString()
    private fun click(profile: ProfileActivity, id: Int): Intent? {
        profile.findViewById<View>(id).performClick()
        return shadowOf(profile).nextStartedActivity
    }

    @Test
    @Config(qualifiers = "h740dp")
    fun otherUsersProfileShowsReviewsPagedAndItsActions() {
        val user = phoneUser()
        val (id, token, phone) = listOf("user_id", "token", "user_phone").map { user.getString(it) }
        // Logging in with both a token and a VK token links a VK account to the phone user, giving
        // the VK id used by the VK button.
        val vkId = api("login", "token" to token, "vk_token" to "test-vk-" + UUID.randomUUID()).getString("user_vkid")
        api("savePost", "token" to token, "category_id" to "1", "type_id" to "3", "post_text" to "Приму коляску", "lat" to "55.75", "lng" to "37.61")
        val author = phoneUser().getString("token")
        fun review(rate: String, text: String) = api("saveComment", "token" to author, "user_id" to id, "comment_rate" to rate, "comment_description" to text)
        // 21 reviews alternating 5.0 and 4.0: eleven fives and ten fours average 95/21, about
        // 4.52, shown as 4.5; 21 is also one more than a page.
        repeat(21) { review(if (it % 2 == 0) "5.0" else "4.0", "Отзыв номер $it, всё хорошо") }
        // The viewer is a separate signed-in VK user, so the profile is someone else's.
        signIn(context)

        val profile = open(id)
        assertEquals(user.getString("user_name"), text(profile, R.id.username))
        assertEquals("Объявлений: 1", text(profile, R.id.userPostCount))
        assertEquals("Рейтинг: 4.5", text(profile, R.id.userRate))
        // Another user's profile shows the message, call, VK and review buttons, and none of the
        // own-profile ones.
        assertEquals(listOf("buttonMessage", "buttonCall", "buttonInvk", "buttonComment"), shown(profile))
        assertEquals("Позвонить +$phone", text(profile, R.id.buttonCall))

        val list = profile.findViewById<RecyclerView>(R.id.rv)
        // The first page holds 20 reviews; scrolling to its last row loads the 21st.
        assertTrue(idleUntil { list.adapter!!.itemCount == 20 })
        list.scrollToPosition(19)
        assertTrue(idleUntil { list.adapter!!.itemCount == 21 })
        review("5.0", "Самый новый отзыв")
        // Refresh drops the loaded pages and reloads the first: 20 rows again, with the newest
        // review first.
        profile.onRefresh()
        assertTrue(idleUntil { list.adapter!!.itemCount == 20 && list.findViewHolderForAdapterPosition(0) != null })
        assertEquals("Самый новый отзыв", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.comment_description).text.toString())

        assertEquals(MessageActivity::class.java.name to id, click(profile, R.id.buttonMessage)!!.let { it.component!!.className to it.getStringExtra("user_id") })
        assertEquals("https://vk.com/id$vkId", click(profile, R.id.buttonInvk)!!.dataString)
        // The call button only opens the dialer, with + before the number.
        assertEquals(Intent.ACTION_DIAL to "tel:+$phone", click(profile, R.id.buttonCall)!!.let { it.action to it.dataString })
        assertEquals(CommentActivity::class.java.name to id, click(profile, R.id.buttonComment)!!.let { it.component!!.className to it.getStringExtra("user_id") })
    }

    @Test
    fun ownProfileEditsNameHidesPhoneAndLinksVk() {
        val user = phoneUser()
        // Stores the phone user as the signed-in one, pairing each preference key with the login
        // field it comes from.
        for ((key, field) in keys.zip(listOf("token", "user_id", "user_vkid", "user_name", "user_phone", "user_photo")))
            Prefs.setPreference(context, key, user.getString(field))
        val id = user.getString("user_id")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Tapping the drawer header opens the signed-in user's own profile, with their id in the
        // intent.
        settings.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(R.id.loginLayout).performClick()
        val profile = open(shadowOf(settings).nextStartedActivity.getStringExtra("user_id")!!)
        assertEquals(listOf("buttonEditprofile", "authButtonVk", "authPhoneButton", "hidePhone", "buttonLogout"), shown(profile))
        assertEquals("Изменить номер (+" + user.getString("user_phone") + ")", text(profile, R.id.authPhoneButton))

        val edit = profile.findViewById<Button>(R.id.buttonEditprofile)
        val name = profile.findViewById<EditText>(R.id.username)
        // The edit button toggles: the first tap makes the name editable, and a later tap saves.
        edit.performClick()
        assertTrue(name.isEnabled)
        name.setText("")
        edit.performClick()
        // An empty name is refused and the button still reads as save, so editing goes on.
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast())
        assertEquals("Сохранить", edit.text.toString())
        name.setText("Ольга")
        edit.performClick()
        assertEquals("Изменения сохранены", ShadowToast.getTextOfLatestToast())
        // hidePhone starts no activity; the server check below waits until the new name is stored
        // and the phone comes back as null.
        click(profile, R.id.hidePhone)
        assertTrue(idleUntil { api("getProfile", "user_id" to id).getJSONObject("profile").let { it.getString("user_name") == "Ольга" && it.isNull("user_phone") } })
        assertEquals("Ольга", pref("__USERNAME__"))

        click(profile, R.id.authButtonVk)
        // Linking VK keeps the same user id, and the VK id stored locally matches the one at the
        // server.
        assertTrue(idleUntil { pref("__VKUSER__") != "null" })
        assertEquals(id, pref("__USER__"))
        assertEquals(pref("__VKUSER__"), api("getProfile", "user_id" to id).getJSONObject("profile").getString("user_vkid"))
    }

    @Test
    fun ownVkProfileAddsPhoneAndLogsOut() {
        val user = signIn(context)
        val profile = open(user.getString("user_id"))
        // A VK user without a phone gets the bind-phone label and no VK link button.
        assertEquals("Привязать номер телефона", text(profile, R.id.authPhoneButton))
        assertEquals(listOf("buttonEditprofile", "authPhoneButton", "hidePhone", "buttonLogout"), shown(profile))
        assertEquals(PhoneLoginActivity::class.java.name, click(profile, R.id.authPhoneButton)!!.component!!.className)

        val again = open(user.getString("user_id"))
        // Logout starts MainActivity and must clear every stored key.
        assertEquals(MainActivity::class.java.name, click(again, R.id.buttonLogout)!!.component!!.className)
        keys.forEach { assertEquals(it, "", pref(it)) }
    }

    @Test
    fun guestSeesOtherViewWithoutHiddenPhoneVkOrRating() {
        val user = phoneUser()
        // Hidden phone, no VK and no reviews: a guest sees only the message and review buttons,
        // and no rating bar.
        api("saveHideUserPhone", "token" to user.getString("token"), "user_hidephone" to "1")
        val profile = open(user.getString("user_id"))
        assertEquals(listOf("buttonMessage", "buttonComment"), shown(profile))
        assertEquals("Отзывов пока нет", text(profile, R.id.userRate))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.ratingBar).visibility)
        profile.findViewById<View>(R.id.buttonMessage).performClick()
        // A guest's message tap asks for login first, through startActivityForResult.
        assertEquals(LoginActivity::class.java.name, shadowOf(profile).nextStartedActivityForResult.intent.component!!.className)
    }
}
