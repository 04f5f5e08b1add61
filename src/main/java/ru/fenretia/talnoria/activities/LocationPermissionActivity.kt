/*
 * Offers two ways to continue to MapActivity, with or without location permission, and starts an
 * FCM token fetch when created. Each button calls openMap, which passes the choice as the "mode"
 * extra and then finishes this screen.
 */
package ru.fenretia.talnoria.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.ui.binding.LocationPermissionBinding
import app.talnoria.TokenManager

class LocationPermissionActivity: AppCompatActivity() {

    private lateinit var binding: LocationPermissionBinding

    /**
     * onComplete does nothing, so the outcome of the token fetch has no effect on this screen.
     */
    class LocationPermissionCallback : TokenManager.TokenCallback {
        override fun onComplete() {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LocationPermissionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.nextButton.setOnClickListener { v -> onSelectCityClick(v) }
        binding.nextButton2.setOnClickListener { v -> onSelectCityWithoutPermissionClick(v) }

        val tokenManager = TokenManager(applicationContext, LocationPermissionCallback())
        tokenManager.fetchFcmToken()
    }

    private fun onSelectCityClick(v: View?) {
        openMap(true)
    }

    private fun onSelectCityWithoutPermissionClick(v: View?) {
        openMap(false)
    }

    private fun openMap(withPermission: Boolean) {
        val mapIntent = Intent(this, MapActivity::class.java)
        val extras = Bundle()
        // true maps to "selectCity" and false to "selectCityWithoutPermission"; finish() then
        // drops this screen from the back stack.
        val modeVal = if (withPermission) "selectCity" else "selectCityWithoutPermission"
        extras.putString("mode", modeVal)
        mapIntent.putExtras(extras)
        startActivity(mapIntent)
        finish()
    }
}
