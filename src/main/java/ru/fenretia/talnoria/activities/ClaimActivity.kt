/*
 * Sends a complaint to the server's saveClaim call. The user picks a type from a spinner and types
 * a description, and the click handler checks the text. sendClaim then sends the token, type,
 * description and, when the starting intent carried it, parsed_id. The swipe layout is disabled as
 * a gesture and only shows progress while a request runs.
 */
package ru.fenretia.talnoria.activities

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.talnoria.ApiClient
import app.talnoria.Prefs
import app.ui.binding.ActivityClaimBinding
import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject
import ru.fenretia.talnoria.R

class ClaimActivity : BaseContentActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Read once in onCreate from the "parsed_id" intent extra. It stays null when that extra is
     * absent, and the request then carries no parsed_id.
     */
    private var parsedId: String? = null
    /**
     * Spinner positions count from 0 and ids from 1, so picking the fourth entry (position 3)
     * stores "4". The starting value "1" matches the first entry.
     */
    var claimTypeId = "1"
    private lateinit var binding: ActivityClaimBinding

    private fun onSubmitClicked(view: View) {

        // The trim drops every leading and trailing character up to and including space, so
        // control characters go too. The length check counts the trimmed text: 9 characters are
        // rejected and 10 pass.
        val description = binding.descriptionInput.text.toString().trim { it <= ' ' }

        if (description.isEmpty()) {
            Snackbar.make(view, getString(R.string.enter_a_description), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        } else if (description.length < 10) {
            Snackbar.make(view, getString(R.string.description_must_be_more_than_10_characters), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        } else {
            // Posting places the request on the view's message queue, so it starts after this
            // click handler returns.
            binding.swipeRefresh.post { submitDescription(description) }
        }
    }

    private fun submitDescription(description: String) {
        binding.swipeRefresh.isRefreshing = true
        sendClaim(description)
    }

    /**
     * Never fires from a gesture, because onCreate disables the swipe layout.
     */
    override fun onRefresh() {
        // не используется
    }

    /**
     * The button stays disabled until a reply arrives, so one tap sends one claim. Only a
     * successful reply shows the thanks toast and finishes; otherwise the form stays as typed.
     */
    fun sendClaim(description: String?) {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        params["claimtype_id"] = claimTypeId

        parsedId?.let {
            params["parsed_id"] = it;
        }

        description?.let {
            params["claim_description"] = it
        }
        val client = ApiClient(this)
        binding.submitButton.isEnabled = false
        binding.swipeRefresh.isRefreshing = true
        client.get("saveClaim", params, object : ApiClient.ResponseCallback {
            override fun onResponse(json: JSONObject?) {
                binding.submitButton.isEnabled = true
                binding.swipeRefresh.isRefreshing = false
                // optBoolean treats a missing success field as false, so a reply without it counts
                // as a failure, as does a null reply.
                if (json?.optBoolean("success") != true) return
                Toast.makeText(
                    this@ClaimActivity,
                    getString(R.string.thank_you_your_complaint_has_been_sent_and_will_be_considered),
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityClaimBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)
        parsedId = this.intent.extras?.getString("parsed_id")
        setupDrawer()

        // The order here fixes the id that is sent: claim_spam goes as "1" and claim_other as "6".
        val claimTypes = arrayOf(
            getString(R.string.claim_spam),
            getString(R.string.claim_abuse),
            getString(R.string.claim_adult_content),
            getString(R.string.claim_deception),
            getString(R.string.claim_already_given),
            getString(R.string.claim_other)
        )

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, claimTypes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.claimSpinner.adapter = adapter

        binding.claimSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                claimTypeId = (pos + 1).toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // ничего
            }
        }

        binding.submitButton.setOnClickListener { view -> onSubmitClicked(view) }

        binding.swipeRefresh.setOnRefreshListener(this)
        // Pulling does nothing, but isRefreshing is still set from code to show progress.
        binding.swipeRefresh.isEnabled = false
    }
}
