/*
 * Lets the user pick a search radius from six radio buttons and returns it to the caller. onCreate
 * checks the button that matches the incoming "distance" extra and seeds radius from it. The group
 * listener updates radius on each change. Both action buttons go through finishWithDistance, which
 * starts a background upload and returns the value as a string extra with RESULT_OK.
 */
package ru.fenretia.talnoria.activities

import android.content.Intent
import android.os.Bundle
import app.ui.binding.FiltersBinding
import org.json.JSONObject
import ru.fenretia.talnoria.R
import app.talnoria.ApiClient
import app.talnoria.Prefs
import java.util.HashMap

class FiltersActivity: BaseContentActivity() {

    private lateinit var binding: FiltersBinding

    /**
     * Holds the chosen radius as an integer, for example 50000 when distance50 is checked;
     * saveRadius later reads it on a worker thread.
     */
    private var radius: Int = 0

    class SaveRadiusCallback : ApiClient.ResponseCallback {
        override fun onResponse(json: JSONObject?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = FiltersBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)

        setupDrawer()

        val extras = intent.extras

        // The extra is turned into a string before matching, so a value other than the six listed
        // checks no button but is still parsed by toInt below, which needs digits.
        val distance = extras?.get("distance").toString()
        when (distance) {
            "20000" -> binding.distance0.setChecked(true)
            "50000" -> binding.distance50.setChecked(true)
            "100000" -> binding.distance100.setChecked(true)
            "200000" -> binding.distance200.setChecked(true)
            "300000" -> binding.distance300.setChecked(true)
            "500000" -> binding.distance500.setChecked(true)
        }
        radius = distance.toInt()

        // Ids outside the six buttons return from the lambda and leave radius unchanged.
        binding.distance.setOnCheckedChangeListener { group, checkedId ->
            radius = when (checkedId) {
                R.id.distance0 -> 20_000
                R.id.distance50 -> 50_000
                R.id.distance100 -> 100_000
                R.id.distance200 -> 200_000
                R.id.distance300 -> 300_000
                R.id.distance500 -> 500_000
                else -> return@setOnCheckedChangeListener
            }
        }

        binding.clearFilters.setOnClickListener {
            // Clearing applies the same 20000 value that distance0 maps to.
            finishWithDistance(20_000)
        }

        binding.applyFilters.setOnClickListener {
            finishWithDistance(radius)
        }

    }

    private fun finishWithDistance(distance: Int) {
        val mainIntent: Intent = Intent(this, MainActivity::class.java)
        radius = distance
        // Nothing waits for this upload; failures are only printed, and the result is set and the
        // activity finished either way.
        Thread {
            try { saveRadius() } catch (e: Exception) { e.printStackTrace() }
        }.start()
        mainIntent.putExtra("distance", distance.toString())
        setResult(RESULT_OK, mainIntent)
        finish()
    }

    /**
     * Sends the `radius` field, which finishWithDistance sets to the chosen distance. Nothing is
     * sent when no token is stored.
     */
    fun saveRadius() {
        // АСИНХРОННО вне UI потока!
        val token = Prefs.getPreference(applicationContext, "__TOKEN__", "")
        if (token != "") {
            val params = HashMap<String, String>()
            params["token"] = token
            params["radius"] = radius.toString()
            ApiClient(this).get("saveUserGeoData", params, SaveRadiusCallback())
        }
    }
}
