/*
 * Login flows as seen by the screen that asked for them. A guest who picks the add-post drawer
 * item in SettingsActivity is sent to LoginActivity for a result. Both the VK path and the phone
 * path must store the user, update the drawer header and return a result that makes the caller
 * open AddPostActivity. A third test checks the phone screen's input rules: the send button stays
 * off at eight characters, and the verify button turns on at four.
 */
package ru.fenretia.talnoria.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import app.talnoria.Prefs
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.*
import ru.fenretia.talnoria.idleUntil
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val server = StubServerRule()
    private val context = RuntimeEnvironment.getApplication()

    private fun pref(key: String) = Prefs.getPreference(context, key, "")

    /** A guest picks "Add post" in the drawer of [caller]: login is asked for first. */
    private fun askLogin(caller: Activity): Intent {
        // performIdentifierAction runs the item's handler as a tap would; with no user stored, it
        // asks for login through startActivityForResult.
        caller.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_addpost, 0)
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, started.intent.component!!.className)
        return started.intent
    }

    private fun header(activity: Activity, id: Int) =
        activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(id).text.toString()

    /** Types [typed], presses Send and confirms the number; gives the number the dialog showed. */
    private fun send(phone: Activity, typed: String): String {
        phone.findViewById<EditText>(R.id.phoneEditText).setText(typed)
        // run checks that the button is enabled, then clicks it; performClick returns true only
        // when a click listener ran.
        assertTrue(phone.findViewById<View>(R.id.sendVerifyCall).run { isEnabled && performClick() })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The message view is read after the click; it holds the number as the screen formatted
        // it.
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun vkLoginStoresUserAndOpensAddPostForTheCaller() {
        val caller = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val loginIntent = askLogin(caller)
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        login.findViewById<View>(R.id.authButtonVk).performClick()
        assertTrue(idleUntil { login.isFinishing })

        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        val result = shadowOf(login).resultIntent
        assertEquals(listOf(pref("__TOKEN__"), pref("__USER__")), listOf(result.getStringExtra("token"), result.getStringExtra("user_id")))
        // getString on a JSON null yields the text "null", which is what a user without a VK id
        // would leave here.
        assertTrue(pref("__TOKEN__") != "" && pref("__VKUSER__") != "null")
        assertEquals("Пользователь ВКонтакте", header(login, R.id.loginText1))

        // Hands the login result to the caller as Android would, so the caller refreshes its
        // header and goes on to AddPostActivity.
        shadowOf(caller).receiveResult(loginIntent, Activity.RESULT_OK, result)
        assertEquals("Пользователь ВКонтакте", header(caller, R.id.loginText1))
        assertEquals(AddPostActivity::class.java.name, shadowOf(caller).nextStartedActivity.component!!.className)
    }

    @Test
    fun phoneLoginWithTheCalledCodeReachesTheCaller() {
        val caller = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val loginIntent = askLogin(caller)
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        login.findViewById<View>(R.id.authPhoneButton).performClick()
        val phoneIntent = shadowOf(login).nextStartedActivity
        // LoginActivity forwards its pending result to PhoneLoginActivity and finishes, so the
        // phone screen later answers the caller directly.
        assertTrue(phoneIntent.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        assertTrue(login.isFinishing)

        val phone = Robolectric.buildActivity(PhoneLoginActivity::class.java, phoneIntent).setup().get()
        // Nine random digits give a new number per run; e.g. typing 912345678 shows +7912345678,
        // and the code is kept under 7912345678.
        val digits = (1..9).map { Random.nextInt(10) }.joinToString("")
        assertEquals("Проверьте номер телефона: +7$digits", send(phone, digits))
        assertTrue(idleUntil { phone.findViewById<View>(R.id.inputVerifyCode).isShown })

        val code = phone.findViewById<EditText>(R.id.verifyCodeEditText)
        val verify = phone.findViewById<View>(R.id.sendVerifyCodeButton)
        val right = StubServerRule.lastCode("7$digits")!!
        // Chooses a code that is sure to be wrong: "1111" only when the right one is "0000".
        code.setText(if (right == "0000") "1111" else "0000")
        verify.performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Неверный код, попробуйте ещё раз" })
        assertFalse(phone.isFinishing)
        assertEquals("", pref("__TOKEN__"))

        code.setText(right)
        verify.performClick()
        assertTrue(idleUntil { phone.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(phone).resultCode)
        assertEquals("7$digits", pref("__USERPHONE__"))
        // A new phone user is named after the last four typed digits; e.g. digits ending 5678 give
        // a name ending in 5678.
        assertEquals("Пользователь " + digits.takeLast(4), pref("__USERNAME__"))
        assertEquals("+7$digits", header(phone, R.id.loginText2))

        shadowOf(caller).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(phone).resultIntent)
        assertEquals(AddPostActivity::class.java.name, shadowOf(caller).nextStartedActivity.component!!.className)
    }

    @Test
    fun sendNeedsNineCharactersAndVerifyExactlyFourDigits() {
        val phone = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        phone.findViewById<EditText>(R.id.phoneEditText).setText("12345678")
        assertFalse(phone.findViewById<View>(R.id.sendVerifyCall).isEnabled)
        // Nine characters count even with dashes, and the dialog shows the number unchanged after
        // +7.
        assertEquals("Проверьте номер телефона: +712-34-567", send(phone, "12-34-567"))
        // No code arrives for this number: the app shows its connection-failure toast and keeps
        // the phone input on screen.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Не удалось установить соединение" })
        assertTrue(phone.findViewById<View>(R.id.inputPhone).isShown)
        val code = phone.findViewById<EditText>(R.id.verifyCodeEditText)
        val verify = phone.findViewById<View>(R.id.sendVerifyCodeButton)
        // The verify button follows code length alone: three characters disable it and four enable
        // it, though no code was ever sent.
        code.setText("123")
        assertFalse(verify.isEnabled)
        code.setText("1234")
        assertTrue(verify.isEnabled)
    }
}
