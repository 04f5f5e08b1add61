package ru.fenretia.talnoria.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import app.talnoria.ApiClient
import app.talnoria.Prefs
import app.talnoria.TokenManager
import app.ui.binding.PhoneLoginBinding
import org.json.JSONObject
import ru.fenretia.talnoria.R

/**
 * Экран входа по номеру телефона. Включает форму ввода номера с подтверждением
 * и последующий шаг ввода кода верификации. После успешной проверки сервер
 * возвращает токен, который сохраняется в {@link Prefs}.
 */
class PhoneLoginActivity : BaseContentActivity() {

    /** Привязка связанных с телефоном UI-элементов. */
    private lateinit var binding: PhoneLoginBinding
    /** Временный токен, полученный от сервера при отправке звонка с кодом. */
    private var verifyToken: String? = null

    /**
     * Устанавливает временный токен верификации, который будет использован
     * при запросе на подтверждение кода.
     */
    fun setVerifyToken(token: String?) {
        // Only the sendVerifyCall response sets this. Until then it stays null, and verifyCode
        // sends no verify_token.
        verifyToken = token
    }

    /**
     * @param savedInstanceState сохранённое состояние активити.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PhoneLoginBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)
        setupDrawer()

        binding.phoneEditText.requestFocus()
        binding.loginPrivacy.text = HtmlCompat.fromHtml(getString(R.string.loginPrivacyText), HtmlCompat.FROM_HTML_MODE_COMPACT)
        binding.loginPrivacy.movementMethod = LinkMovementMethod.getInstance()

        // Список кодов стран для поля ввода телефона.
        val countryPhoneCodes = arrayOf("7", "380", "375")
        val countryPhoneCode = findViewById<android.widget.Spinner>(R.id.countryPhoneCode)
        val adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                countryPhoneCodes
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        countryPhoneCode.adapter = adapter
        countryPhoneCode.setSelection(0) // Выбираем первый код по умолчанию.

        // Разрешаем нажатие кнопки "Отправить" только если введено не меньше 9 символов.
        binding.phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only the typed text is counted, not the spinner's country code. Nine characters
                // is the minimum that enables sending.
                binding.sendVerifyCall.isEnabled = binding.phoneEditText.length() >= 9
            }
        })
        // Для кода подтверждения требуется ровно 4 символа.
        binding.verifyCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Exactly four characters matches use4digits = "1" in requestVerifyCall. The
                // button stays disabled for any other length.
                binding.sendVerifyCodeButton.isEnabled = binding.verifyCodeEditText.length() == 4
            }
        })

        // Показываем диалог подтверждения номера при нажатии кнопки формы.
        binding.sendVerifyCall.setOnClickListener { view: View? ->
            val phoneNumber = countryPhoneCode.selectedItem.toString() + binding.phoneEditText.text
            // The number is the spinner code followed directly by the typed text, with no "+" or
            // separator. For example, "7" and "123456789" give "7123456789". The same string is
            // shown in the dialog and sent to the server.
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.check_phone_number) + phoneNumber)
                    .setPositiveButton(getString(R.string.next_step)) { dialog: DialogInterface, which: Int ->
                        // Запрашиваем звонок с кодом на номер телефона.
                        this.requestVerifyCall(phoneNumber)
                    }
                    .setNegativeButton(getString(R.string.change_phone_login)) { dialog: DialogInterface, which: Int ->
                        // Закрываем диалог без действий.
                        dialog.cancel()
                    }
                    .show()
        }

        // Отправляем код и токен на проверку, когда пользователь нажимает кнопку «Отправить код».
        binding.sendVerifyCodeButton.setOnClickListener { view: View ->
            this.verifyCode(binding.verifyCodeEditText.text.toString())
        }
    }

    /**
     * Отправляет на сервер введённый пользователем код и ранее полученный токен
     * для завершения авторизации по телефону.
     * @param verifyCode четырёхзначный код подтверждения.
     */
    private fun verifyCode(verifyCode: String?) {
        val params: MutableMap<String, String> = HashMap()
        // The stored token defaults to "", so the "token" key is always sent, possibly empty.
        params["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        if (verifyToken != null) {
            // The key is left out when no verify token has arrived yet.
            params["verify_token"] = verifyToken!!
        }
        if (verifyCode != null) {
            params["code"] = verifyCode
        }

        showProgress()
        val clientApi = ApiClient(this)

        clientApi.get("checkVerifyCode", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                try {
                    // This branch hides progress itself because the return skips the trailing
                    // hideProgress call.
                    if (response == null || !response.has("success")) {
                        hideProgress()
                        Toast.makeText(
                                this@PhoneLoginActivity.applicationContext,
                                this@PhoneLoginActivity.getString(R.string.failed_to_verify_code),
                                Toast.LENGTH_LONG
                        ).show()
                        return
                    }

                    if (response.getBoolean("success")) {
                        // All six fields are read before anything is saved. If one is missing,
                        // getString throws, the catch only prints it, and no preference is
                        // written.
                        val token = response.getString("token")
                        val userId = response.getString("user_id")
                        val userName = response.getString("user_name")
                        val userPhone = response.getString("user_phone")
                        val userVkId = response.getString("user_vkid")
                        val userPhoto = response.getString("user_photo")

                        // Записываем полученные данные в настройки.
                        // User id and token are stored before the FCM token fetch starts. The
                        // remaining profile fields are stored after it.
                        Prefs.setPreference(this@PhoneLoginActivity, "__USER__", userId)
                        Prefs.setPreference(this@PhoneLoginActivity, "__TOKEN__", token)

                        TokenManager(applicationContext, object : TokenManager.TokenCallback {
                            override fun onComplete() {
                                updateMessagesTitle()
                            }
                        }).fetchFcmToken()
                        Prefs.setPreference(this@PhoneLoginActivity, "__USERNAME__", userName)
                        Prefs.setPreference(this@PhoneLoginActivity, "__USERPHONE__", userPhone)
                        Prefs.setPreference(this@PhoneLoginActivity, "__VKUSER__", userVkId)
                        Prefs.setPreference(this@PhoneLoginActivity, "__USERPHOTO__", userPhoto)

                        showUserHeader()

                        val resultIntent = Intent()
                        // Передаём результат входа и токен вызывающему экрану.
                        resultIntent.putExtra("success", true)
                        resultIntent.putExtra("token", token)
                        resultIntent.putExtra("user_id", userId)
                        // The result is set before finish so the caller receives RESULT_OK with
                        // success, token and user_id.
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    } else {
                        // On a wrong code the screen stays on the code step so the user can
                        // retype. Progress is hidden below.
                        Toast.makeText(this@PhoneLoginActivity, this@PhoneLoginActivity.getString(R.string.incorrect_code_try_again), Toast.LENGTH_SHORT).show()
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                }
                // Reached after success, after a false "success", or after a caught exception.
                hideProgress()
            }
        })
    }

    /**
     * Запрашивает у сервера звонок с кодом подтверждения на указанный номер.
     * @param phoneNumber номер телефона с кодом страны.
     */
    private fun requestVerifyCall(phoneNumber: String?) {
        val params: MutableMap<String, String> = HashMap()
        if (phoneNumber != null) {
            params["user_phone"] = phoneNumber
        }
        // Asks for a four-digit code, matching the length check on verifyCodeEditText.
        params["use4digits"] = "1"

        showProgress()
        val clientApi = ApiClient(this)
        clientApi.get("sendVerifyCall", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                try {
                    // Without verify_token the phone form stays visible, so the user can request
                    // the call again.
                    if (response == null || !response.has("verify_token")) {
                        hideProgress()
                        Toast.makeText(this@PhoneLoginActivity.applicationContext, this@PhoneLoginActivity.getString(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show()
                        return
                    }

                    // The token is stored before the views switch. If reading it throws, the phone
                    // form remains shown.
                    setVerifyToken(response.getString("verify_token"))
                    // Скрываем форму ввода номера и отображаем ввод кода подтверждения.
                    binding.inputPhone.visibility = View.GONE
                    binding.inputVerifyCode.visibility = View.VISIBLE

                    binding.verifyCodeEditText.requestFocus()
                } catch (err: Exception) {
                    err.printStackTrace()
                }
                hideProgress()
            }
        })
    }
}
