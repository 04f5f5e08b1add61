package ru.fenretia.talnoria.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.talnoria.ApiClient
import app.talnoria.Prefs
import app.ui.binding.SettingsBinding
import org.json.JSONObject
import ru.fenretia.talnoria.R
import java.util.Locale

/**
 * Экран настроек приложения, на котором пользователь выбирает город,
 * включает уведомления и задаёт тему оформления. Настройки сохраняются
 * в {@link Prefs} и при необходимости синхронизируются с сервером.
 */
class SettingsActivity : BaseContentActivity() {

    /** FCM-токен устройства из настроек. */
    private lateinit var fcmToken: String
    /** Выбранный город. */
    private lateinit var cityName: String
    /** Токен авторизации пользователя. */
    private var token: String = ""
    /** Инфлейтер макетов. */
    private lateinit var inflater: LayoutInflater
    /** Контейнер настроек уведомлений. */
    var category: PreferenceCategory? = null
    /** Экран настроек с загруженными настройками уведомлений. */
    var screen: PreferenceScreen? = null
    /** Привязка UI экрана настроек. */
    private lateinit var binding: SettingsBinding
    /** Фрагмент, хранящий списки настроек. */
    val fragment = SettingsFragment()

    /**
     * Загружает настройки уведомлений с сервера и отображает их пользователю.
     * Для каждой категории создаётся переключатель, а изменение состояния
     * отправляется обратно на сервер.
     */
    fun loadNotifySettings( ) {
        // Without a stored token nothing is requested. In that case onCreate never showed
        // loadingPanel either.
        if (token == "") {
            return
        }
        val clientApi = ApiClient(this)
        val paramList: MutableMap<String, String> = HashMap()
        val currentLang: String = Locale.getDefault().language
        paramList["token"] = token
        // An undefined locale has an empty language, and "ru" is sent instead.
        paramList["lang"] = if (currentLang == "") "ru" else currentLang
        clientApi.get("getNotifySettings", paramList, object : ApiClient.ResponseCallback {
            override fun onResponse(objectJson: JSONObject?) {
                // Comparing the string form accepts both a boolean true and the string "true".
                if (objectJson == null || objectJson["success"].toString() != "true") {
                    binding.loadingPanel.visibility = View.GONE
                    return
                }
                val executor = ContextCompat.getMainExecutor(this@SettingsActivity)
                executor.execute {screen = fragment.currentScreen
                    category = PreferenceCategory(this@SettingsActivity)
                    category?.setTitle(getString(R.string.cities_notify_header))
                    if (category == null) {
                        return@execute
                    }
                    screen?.addPreference(category!!)
                    val notifySettings = objectJson.getJSONArray("notifysettings")
                    for (index in 0 until notifySettings.length()) {
                        val notifySetting = notifySettings.getJSONObject(index)
                        val categoryId = notifySetting.getString("category_id")
                        val categoryName = notifySetting.getString("category_name")
                        val categorySelected = notifySetting.getString("category_selected")
                        val notifySwitcher = SwitchPreferenceCompat(this@SettingsActivity)

                        notifySwitcher.setTitle(categoryName)
                        // Only "1" changes the switch. Any other value leaves it at its default.
                        if (categorySelected == "1") {
                            notifySwitcher.setChecked(true)
                        }
                        notifySwitcher.setOnPreferenceChangeListener { preference: Preference?, newValue: Any ->
                            var notifyState = if ((newValue as Boolean)) "on" else "off"
                            // The save runs on its own thread and its response is ignored. The
                            // listener returns true, so the switch keeps the new value even if the
                            // save fails. The state is sent as "on" or "off".
                            Thread { saveNotification(token, notifyState, categoryId) }.start()
                            true
                        }
                        screen?.addPreference(notifySwitcher)
                    }
                    // The panel is hidden only after every category in the response has been
                    // added.
                    binding.loadingPanel.visibility = View.GONE
                }
            }
        })
    }


    /**
     * Сохраняет состояние уведомлений для конкретной категории на сервере.
     *
     * @param token токен авторизации пользователя
     * @param state состояние уведомления: `on` или `off`
     * @param categoryId идентификатор категории
     */
    fun saveNotification(token: String, state: String, categoryId: String) {
        // With an empty token nothing is sent.
        if (token == "") {
            return
        }
        val clientApi = ApiClient(this)
        val paramList: MutableMap<String, String> = HashMap()
        paramList["token"] = token
        paramList["state"] = state
        paramList["category_id"] = categoryId
        clientApi.get("saveNotification", paramList, object : ApiClient.ResponseCallback {
            override fun onResponse(objectJson: JSONObject?) {}})

    }

    /**
     * Вложенный фрагмент, который отображает список настроек и обрабатывает
     * изменения пользовательских предпочтений.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        /** Элемент выбора темы оформления. */
        private var themePreference: ListPreference? = null

        /** Обновляет подпись элемента, отражающую текущую тему оформления. */
        private fun updateThemeSummary() {
            // Stored codes are "-1", "1" and "2". Any other value leaves the summary as it was.
            when (Prefs.getPreference(requireContext(), "__NIGHTMODE__", "-1")) {
                "-1" -> {
                    themePreference?.setSummary(getString(R.string.theme_auto))
                    themePreference?.setValueIndex(0)
                }

                "1" -> {
                    themePreference?.setSummary(getString(R.string.theme_light))
                    themePreference?.setValueIndex(1)
                }

                "2" -> {
                    themePreference?.setSummary(getString(R.string.theme_dark))
                    themePreference?.setValueIndex(2)
                }
            }
        }

            /**
             * Ничего не делает: настройки загружаются из ресурса в [onCreate].
             * @param savedInstanceState сохранённое состояние фрагмента
             * @param rootKey ключ корневого экрана настроек
             */
            override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {}

        /**
         * Текущий экран настроек.
         * Возвращает текущий экран настроек, используемый для добавления категорий.
         */
        val currentScreen: PreferenceScreen
            get() = preferenceScreen

        /**
         * Загружает XML-описание настроек и задаёт обработчики изменения значений.
         * @param savedInstanceState сохранённое состояние фрагмента.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)
            val cityName = Prefs.getPreference(requireContext(), "__CITYNAME__", "")
            val cityPreference = findPreference<Preference>("city")
            themePreference = findPreference<ListPreference>("theme")
            cityPreference?.setSummary(cityName)
            cityPreference?.setOnPreferenceClickListener { p: Preference ->
                val intent = Intent(requireContext(), MapActivity::class.java)
                val intentBundle = Bundle()
                // The "selectCity" mode is passed to MapActivity. The click handler returns true,
                // and the city summary shows the stored name, or is empty if none is stored.
                intentBundle.putString("mode", "selectCity")
                intent.putExtras(intentBundle)
                startActivity(intent)
                true
            }
            updateThemeSummary()
            themePreference?.setOnPreferenceChangeListener { preference: Preference, newValue: Any ->
                val nightMode: String = newValue.toString()
                when (nightMode) {
                    "1" -> {
                        // List values "1", "2" and "3" are stored as "-1", "1" and "2", the codes
                        // updateThemeSummary reads. For example, choosing "3" saves "2". An
                        // unknown value stores nothing.
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                        Prefs.setPreference(requireContext(), "__NIGHTMODE__", "-1")
                    }

                    "2" -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                        Prefs.setPreference(requireContext(), "__NIGHTMODE__", "1")
                    }

                    "3" -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                        Prefs.setPreference(requireContext(), "__NIGHTMODE__", "2")
                    }

                }
                updateThemeSummary()
                // setDefaultNightMode already recreates the running screens; the preference is
                // written before that, so the recreated screen reads the new theme code.
                requireActivity().window.setWindowAnimations(R.style.WindowAnimationFadeInOut)
                // Returning true keeps the newly selected list value.
                true
            }
        }

    }

    /**
     * Вызывается при создании активти. Загружает макет, фрагмент настроек
     * и инициирует асинхронную загрузку параметров уведомлений.
     * @param savedInstanceState сохранённое состояние активти.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)

        supportFragmentManager.beginTransaction().replace(R.id.settings, fragment).commit()

        setupDrawer()

        // Получаем настройки из хранилища, чтобы последующие запросы выполнялись
        // от имени пользователя.
        fcmToken = Prefs.getPreference(this, "__FCMTOKEN__", "")
        token = Prefs.getPreference(applicationContext, "__TOKEN__", "")
        cityName = Prefs.getPreference(this, "__CITYNAME__", "")
        inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The panel is shown only when loadNotifySettings will actually send a request.
        if (token != "") {
            binding.loadingPanel.visibility = View.VISIBLE
        }

        // loadNotifySettings runs on a separate thread. UI changes from its response are made
        // inside the executor task. Exceptions thrown before the request are only printed.
        Thread {
            try {
                this.loadNotifySettings()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
