/*
 * Lets the user choose a place on a MapKit map by dragging the map, picking a typed suggestion or
 * asking for the device location, then hands back its coordinates and address. The "mode" intent
 * extra decides the outcome: the city modes store the place in Prefs, report it to the server and
 * return to MainActivity, while the other modes return it to the caller as a result. Addresses
 * come from the platform Geocoder first and from the server's getLocationName when that yields
 * nothing usable. The shared searchEnabled flag is cleared around every programmatic setText so
 * the text watcher does not treat it as typing. onCreate must set up the binding, search session
 * and locationManager before initLocation runs, because initLocation uses all of them.
 */
package ru.fenretia.talnoria.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal

import app.adapters.DropdownAdapter
import app.talnoria.ApiClient
import app.talnoria.MapKitInitializer
import app.talnoria.Prefs
import app.ui.binding.MapBinding

import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.search.Response
import com.yandex.mapkit.search.SearchFactory
import com.yandex.mapkit.search.SearchManager
import com.yandex.mapkit.search.SearchManagerType
import com.yandex.mapkit.search.SearchOptions
import com.yandex.mapkit.search.Session
import com.yandex.mapkit.search.SuggestItem
import com.yandex.mapkit.search.SuggestOptions
import com.yandex.mapkit.search.SuggestSession
import com.yandex.mapkit.search.SuggestType
import com.yandex.runtime.Error
import com.yandex.runtime.network.NetworkError
import com.yandex.runtime.network.RemoteError

import org.json.JSONObject

import java.util.Timer
import java.util.TimerTask
import java.util.HashMap

import ru.fenretia.talnoria.R

/**
 * Acts as its own suggest listener, so onResponse and onError receive the results of
 * requestSuggestions.
 */
class MapActivity : AppCompatActivity(), SuggestSession.SuggestListener {

  private lateinit var binding: MapBinding

  private var currentLocation: Point? = null
  /**
   * Last chosen point, written by setCurrentPoint and sent or returned by onConfirmClick.
   */
  private var latitude: Double? = 0.0
  private var longitude: Double? = 0.0
  /**
   * Text shown in the query field for the chosen point; set by geocoding, by a picked suggestion
   * or from stored prefs.
   */
  private var address: String = ""
  /**
   * Fallback camera target when the prefs hold no complete stored place.
   */
  private val defaultLocation = Point(55.7537147,37.6176958)
  /**
   * One of the companion MODE_ constants, taken from the "mode" intent extra in onCreate.
   */
  private var mode: String = MODE_SET_LOCATION
  private lateinit var locationManager: LocationManager
  private val suggestAdapter = DropdownAdapter(this, false)
  private lateinit var suggestSession: SuggestSession
  private lateinit var searchManager: SearchManager
  /**
   * False only while code sets the query text itself; afterTextChanged then skips suggestions and
   * hides the keyboard instead.
   */
  private var searchEnabled = true
  private var hasLocationPermission = false
  /**
   * The delayed address lookup of the latest finished gesture, kept so the next camera event can
   * cancel it.
   */
  private var pendingCameraTask: TimerTask? = null
  /** One timer thread serves the lookups of every gesture; it ends with the screen. */
  private val cameraTimer = Timer()

  /**
   * Held as a field so one instance is added to the map in initLocation and stays reachable while
   * the map uses it.
   */
  private val cameraListener =
    CameraListener { map, cameraPosition, cameraUpdateReason, finished ->

      this.onCameraPositionChanged(
        map,
        cameraPosition,
        cameraUpdateReason,
        finished
      )
    }

  /**
   * Runs on a plain background thread started by onConfirmClick; catching here keeps a failing
   * request from becoming an uncaught exception on that thread.
   */
  private fun saveGeoDataSafely() {
    try {
      sendUserGeoData()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun onLocationButtonClick(view: View) {
    this.requestCurrentLocation()
  }

  /**
   * Picks the first complete stored place: in offer-place mode the last offer place, otherwise, or
   * if any of its three values is empty, the user's saved city. With neither it shows the default
   * point and asks for the device location.
   */
  private fun initLocation() {

    binding.map.map.addCameraListener(cameraListener)

    var latitude = ""
    var longitude = ""

    if (this.mode == MODE_SELECT_OFFER_PLACE) {
      latitude = Prefs.getPreference(this.applicationContext, "__LAST_LATITUDE__", "")
      longitude = Prefs.getPreference(this.applicationContext, "__LAST_LONGITUDE__", "")
      address = Prefs.getPreference(this.applicationContext, "__PREFS_LAST_LOCATION__", "")
    }

    // One empty value discards the whole set, so stored coordinates without an address are not
    // used.
    if (latitude == "" || longitude == "" || address == "") {
      latitude = Prefs.getPreference(this.applicationContext, "__LATITUDE__", "")
      longitude = Prefs.getPreference(this.applicationContext, "__LONGITUDE__", "")
      address = Prefs.getPreference(this.applicationContext, "__CITYNAME__", "")
    }

    if (latitude != "" && longitude != "" && address != "") {

      val point = Point(
        latitude.toDouble(),
        longitude.toDouble()
      )

      // The stored address is reused, so no geocoding runs and Next is enabled at once.
      this.setCurrentPoint(point, true, false)
      this.searchEnabled = false
      binding.suggestQuery.setText(address)
      this.searchEnabled = true

    } else {
      // Reverse geocodes the default point, then requestCurrentLocation shows its progress text,
      // which a device fix later replaces.
      this.setCurrentPoint(this.defaultLocation, true, true)
      this.requestCurrentLocation()
    }

    if (mode != MODE_SELECT_CITY_WITHOUT_PERMISSION) {
      this.checkLocationPermission()
    }

    this.updateLocationButton()
  }

  /**
   * Keeps at most the first 10 suggestions, skipping any without display text or URI. Each name
   * loses its first comma-separated part, so "Region, Town, Street" is listed as "Town, Street".
   */
  override fun onResponse(suggest: List<SuggestItem>) {

    val result: MutableList<HashMap<String, Any>> = mutableListOf()

    val limit = suggest.size.coerceAtMost(10)

    for (i in 0 until limit) {

      val displayText = suggest[i].displayText
      if (displayText == null) {
        continue
      }

      val uri = suggest[i].uri
      if (uri == null) {
        continue
      }

      val item = HashMap<String, Any>()
      item["name"] = Regex("^[^,]+,\\s").replace(displayText,"")
      item["uri"] = uri

      result.add(item)
    }

    // The adapter gets a fresh ArrayList copy, and the list is shown even when every item was
    // skipped.
    suggestAdapter.setItems(ArrayList(result))
    suggestAdapter.notifyDataSetChanged()
    binding.suggestResultList.visibility = View.VISIBLE

  }

  /**
   * Chooses the message by error subtype; anything that is neither remote nor network uses the
   * generic text.
   */
  override fun onError(error: Error) {
    var errorMessage = getString(R.string.unknown_error_message)
    if (error is RemoteError) {
      errorMessage = getString(R.string.remote_error_message)
    } else if (error is NetworkError) {
      errorMessage = getString(R.string.network_error_message)
    }

    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Reset first so any other request code, an empty result or a denial leaves the flag false;
    // the button is then hidden by updateLocationButton on the next focus gain.
    hasLocationPermission = false
    if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      hasLocationPermission = true
      this.updateLocationButton()
      this.requestCurrentLocation()
    }
  }

  /**
   * Limits suggestions to geographic objects inside a box 0.2 degrees on each side of the camera
   * target; a target of 55.75, 37.62 gives latitudes 55.55 to 55.95 and longitudes 37.42 to 37.82.
   */
  private fun requestSuggestions(query: String) {
    val point = binding.map.map.cameraPosition.target
    val boundingBox = BoundingBox(
      Point(point.latitude - 0.2, point.longitude - 0.2),
      Point(point.latitude + 0.2, point.longitude + 0.2)
    )
    suggestSession.suggest(
      query,
      boundingBox,
      SuggestOptions().setSuggestTypes(SuggestType.GEO.value),
      this@MapActivity
    )
  }

  /**
   * Reports the saved city coordinates with the stored token; it does nothing if any of the three
   * is missing, and the server's reply is ignored.
   */
  private fun sendUserGeoData() {

    val latitude = Prefs.getPreference(this.applicationContext, "__LATITUDE__", "")
    val longitude = Prefs.getPreference(this.applicationContext, "__LONGITUDE__", "")
    val token = Prefs.getPreference(this.applicationContext, "__TOKEN__", "")

    if (latitude == "" || longitude == "" || token == "") {
      return
    }

    val params = HashMap<String, String>()
    params["token"] = token
    params["lat"] = latitude
    params["lng"] = longitude

    ApiClient(this).get("saveUserGeoData", params, object: ApiClient.ResponseCallback{
      override fun onResponse(json: JSONObject?) {
        return
      }
    })
  }

  /**
   * Shows the progress icon and placeholder text, then asks for one location fix only if fine
   * location is granted; without it the progress stays until another lookup replaces it.
   */
  private fun requestCurrentLocation() {
    searchEnabled = false
    binding.myLocationButton.setImageDrawable(
        ContextCompat.getDrawable(
            applicationContext,
            R.drawable.progress_animation
        )
    )
    binding.suggestQuery.setText(getString(R.string.receiving_address))
    searchEnabled = true
    if (ContextCompat.checkSelfPermission(
        applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      val criteria = Criteria().apply {
        accuracy = Criteria.ACCURACY_COARSE
        powerRequirement = Criteria.POWER_LOW
      }
      // With enabledOnly true this returns null when no enabled provider exists, and the user is
      // told the location cannot be found.
      val provider = locationManager.getBestProvider(criteria, true)
      if (provider != null) {
        LocationManagerCompat.getCurrentLocation(
          locationManager,
          provider,
          null as CancellationSignal?,
          ContextCompat.getMainExecutor(this)
        ) { location -> onLocationReceived(location) }
      } else {
        Toast.makeText(
          this,
          getString(R.string.unable_to_determine_the_location),
          Toast.LENGTH_LONG
        ).show()
        showLastAddress()
      }
    }
  }

  /** Puts back the location icon and the last address in place of the request's progress. */
  private fun showLastAddress() {
    searchEnabled = false
    binding.myLocationButton.setImageDrawable(
      ContextCompat.getDrawable(applicationContext, R.drawable.ic_baseline_my_location_24)
    )
    binding.suggestQuery.setText(address)
    searchEnabled = true
  }

  private fun onLocationReceived(location: Location?) {
    // No fix may come, e.g. without a recent one; the user is told as when no provider is enabled.
    if (location == null) {
      Toast.makeText(this, getString(R.string.unable_to_determine_the_location), Toast.LENGTH_LONG).show()
      return showLastAddress()
    }
    val point = Point(location.latitude, location.longitude)
    // Moving the camera also starts reverse geocoding, which replaces the placeholder text and
    // turns the progress icon back.
    runOnUiThread { this.moveCameraToPoint(point) }
    currentLocation = point
  }

  private fun moveCameraToPoint(point: Point) {
    this.setCurrentPoint(point, true, true)
  }

  /**
   * Records the point and optionally animates to it at zoom 18 over 0.5 s. With updateAddress the
   * address is looked up and Next stays disabled until a name is found; without it the current
   * address is kept and Next is enabled. A drag passes (false, true), a picked suggestion or
   * stored place (true, false), a device fix (true, true).
   */
  private fun setCurrentPoint(point: Point, shouldMove: Boolean, updateAddress: Boolean) {

    if (shouldMove) {
      binding.map.map.move(
        CameraPosition(point, 18.0f, 0.0f, 0.0f),
        Animation(Animation.Type.SMOOTH, 0.5f),
        null
      )

    }
    this.latitude = point.latitude
    this.longitude = point.longitude
    if (updateAddress) {
      reverseGeocode(point)
    } else {
      binding.nextButton.isEnabled = true
    }
  }

  /**
   * Shows the location button only with the permission; otherwise it hides it and, except in the
   * no-permission mode, asks for the permission again.
   */
  private fun updateLocationButton() {
    if (this.hasLocationPermission) {
      binding.myLocationButton.setVisibility(View.VISIBLE)
    } else {
      if(mode != MODE_SELECT_CITY_WITHOUT_PERMISSION){
        this.checkLocationPermission()
      }
      binding.myLocationButton.visibility = View.GONE
    }
  }

  /**
   * Regaining focus, for example after the permission dialog closes, re-evaluates the button and
   * the permission.
   */
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      this.updateLocationButton()
    }
  }

  /**
   * Debounces address lookups: every camera event cancels the pending one, and only a finished
   * gesture schedules a new one 500 ms later. Programmatic moves such as setCurrentPoint's
   * animation only cancel. If the user lifts a finger and drags again within 500 ms, only the
   * second lookup runs.
   */
  private fun onCameraPositionChanged(
    map: Map,
    cameraPosition: CameraPosition,
    cameraUpdateReason: CameraUpdateReason,
    finished: Boolean
  ) {
    pendingCameraTask?.cancel()
    if (finished && cameraUpdateReason == CameraUpdateReason.GESTURES) {
      val task: TimerTask = object : TimerTask() {
        override fun run() {
          // The timer fires on its own thread, and setCurrentPoint changes views, so the work is
          // posted to the UI thread.
          runOnUiThread {
            // The camera is already there, so it is not moved; only the address is refreshed.
            setCurrentPoint(cameraPosition.target,false,true)
          }
        }
      }
      cameraTimer.schedule(task, 500L)
      pendingCameraTask = task
    }
  }

  override fun onStart() {
    super.onStart()
    // MapKit and its view both need the activity's start and stop forwarded to them.
    MapKitFactory.getInstance().onStart()
    binding.map.onStart()
  }

  override fun onStop() {
    super.onStop()
    MapKitFactory.getInstance().onStop()
    binding.map.onStop()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops the timer thread so no pending lookup runs after the screen is gone.
    cameraTimer.cancel()
  }

  /**
   * Sets the flag when fine location is granted; otherwise opens the system dialog, whose answer
   * arrives in onRequestPermissionsResult. It never clears the flag.
   */
  private fun checkLocationPermission() {

    val permissionState =
        ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    if (permissionState == PackageManager.PERMISSION_GRANTED) {
      hasLocationPermission = true
    } else {
      ActivityCompat.requestPermissions(
        this,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
        PERMISSIONS_REQUEST_CODE
      )
    }

  }

  /**
   * Looks up one address for the point with the platform Geocoder, which blocks the calling
   * thread, and shows placeholder text with Next disabled meanwhile. No result, one with no city,
   * road or house, or an exception hands the point to fetchLocationName.
   */
  private fun reverseGeocode(point: Point) {

    val geocoder = Geocoder(this)
    try {
      Log.v("talnoria", "getPlaceName")
      searchEnabled = false
      binding.suggestQuery.setText(getString(R.string.receiving_address))
      searchEnabled = true
      binding.nextButton.isEnabled = false
      // The nullable return of getFromLocation is treated as no result.
      val addresses: List<Address> = geocoder.getFromLocation(point.latitude, point.longitude, 1) ?: emptyList();

      if (addresses.isEmpty()) {
        this.fetchLocationName(point)
        return
      }

      var city: String = addresses[0].locality ?: ""
      var road: String = addresses[0].thoroughfare ?: ""
      var house: String = addresses[0].subThoroughfare ?: ""
      address = addresses[0].featureName ?: ""

      if ((city == "") && (road == "") && (house == "")) {
        this.fetchLocationName(point)
        return
      }

      // With a road, city "Tula", road "Lenina" and house "5" give "Tula, Lenina 5"; without a
      // road the feature name is shown and any house number is dropped.
      address = if(road == "") address else "$city, $road $house"

      searchEnabled = false
      binding.myLocationButton.setImageDrawable(
          ContextCompat.getDrawable(
              applicationContext,
              R.drawable.ic_baseline_my_location_24
          )
      )
      binding.suggestQuery.setText(address)
      searchEnabled = true
      binding.nextButton.isEnabled = true

    } catch (e: Exception) {
      // A failing platform geocoder, e.g. offline, leaves the name to the server lookup.
      e.printStackTrace()
      this.fetchLocationName(point)
    }

  }

  /**
   * Asks the server to name the point; on success it strips the first comma-separated part like
   * the suggestions do, shows the name and enables Next. A reply without success true returns
   * silently, leaving the placeholder and Next disabled; a missing field or unreadable reply shows
   * a connection toast.
   */
  private fun fetchLocationName(point: Point) {
    val params = HashMap<String, String>()

    params["lng"] = point.longitude.toString()
    params["lat"] = point.latitude.toString()

    ApiClient(this).get("getLocationName", params, object : ApiClient.ResponseCallback {
      override fun onResponse(result: JSONObject?) {
        try {
          val success = result?.getBoolean("success")
          if (success != true) return

          val name = result!!.getString("locationName")
          address = Regex("^[^,]+,\\s").replace(name, "")

          searchEnabled = false
          binding.myLocationButton.setImageDrawable(
            ContextCompat.getDrawable(
              applicationContext,
              R.drawable.ic_baseline_my_location_24
            )
          )
          binding.suggestQuery.setText(address)
          searchEnabled = true
          binding.nextButton.isEnabled = true

        } catch (e: Exception) {
          Log.v("talnoria", "json error", e)
          Toast.makeText(
            this@MapActivity,
            getText(R.string.failed_to_establish_connection),
            Toast.LENGTH_LONG
          )
            .show()
        }

      }
    })
  }

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)

    // MapKit is initialized before the layout holding the map view is inflated.
    MapKitInitializer
      .initMapKit(
        getString(R.string.mapkit_key),this)

    searchManager = SearchFactory.getInstance().createSearchManager(SearchManagerType.COMBINED);
    suggestSession = searchManager.createSuggestSession();

    binding = MapBinding.inflate(layoutInflater)
    val root = binding.root

    val extras = intent.extras
    // A missing or empty "mode" keeps MODE_SET_LOCATION.
    if (extras != null) {
      val extra: String? = extras.getString("mode");
      if (extra != null && extra.isNotEmpty()) {
        mode = extra
      }
    }

    setContentView(root)

    binding.suggestResultList.setAdapter(suggestAdapter)
    // Tapping a suggestion resolves its URI to a geometry, shows its stripped name and moves there
    // without reverse geocoding; the list is hidden at once, before the resolution returns.
    binding.suggestResultList.setOnItemClickListener { adapterView, view, pos, l ->
      val item = suggestAdapter.getItem(pos) as HashMap<*, *>
      val uri = item["uri"]
      if (uri != null) {
        searchManager.resolveURI(
          uri as String,
          SearchOptions(),
          object : Session.SearchListener {
            override fun onSearchError(error: Error) {
              TODO("Not yet implemented")
            }

            override fun onSearchResponse(response: Response) {
              // Takes the first geometry of the first result; any missing link in the chain leaves
              // the point null and nothing changes.
              val point = response.collection.children.firstOrNull()?.obj?.geometry?.get(0)?.point
              if (point != null) {
                item["name"]?.let {
                  address = it as String
                  searchEnabled = false
                  binding.suggestQuery.setText(address)
                  searchEnabled = true
                }
                setCurrentPoint(point, true,false)
              }
            }
          }
        )
      }
      binding.suggestResultList.visibility = View.GONE
    }

    binding.suggestQuery.addTextChangedListener(object : TextWatcher{
      override fun beforeTextChanged(
        charSequence: CharSequence,
        start: Int,
        count: Int,
        after: Int
      ) {
      }

      override fun onTextChanged(
        charSequence: CharSequence,
        start: Int,
        before: Int,
        count: Int
      ) {
      }

      // Typed text asks for suggestions; text set by code instead hides the keyboard and drops
      // focus.
      override fun afterTextChanged(s: Editable) {
        if (searchEnabled) {
          requestSuggestions(s.toString())
        } else {
          val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
          imm.hideSoftInputFromWindow(binding.suggestQuery.windowToken, 0)
          if(binding.suggestQuery.hasFocus()){
            binding.suggestQuery.clearFocus()
          }
        }
      }
    })

    binding.suggestQueryParent.setEndIconOnClickListener { onClearClick(it) }
    // Next stays disabled until a point has an address.
    binding.nextButton.isEnabled = false
    binding.nextButton.setOnClickListener { onConfirmClick(it) }
    binding.myLocationButton.setOnClickListener { onLocationButtonClick(it) }

    // Must be set before initLocation, which may request the current location through it.
    locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    this.initLocation()
  }

  private fun onClearClick(view: View) {
    binding.suggestQuery.text?.clear()
    binding.suggestQuery.requestFocus()
    val imm =
      getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(binding.suggestQuery, InputMethodManager.SHOW_FORCED)
  }

  /**
   * The city modes store the place for initLocation and sendUserGeoData, report it on a background
   * thread and return to MainActivity with CLEAR_TOP; every other mode returns the coordinates and
   * address to the caller. Both paths close this screen.
   */
  private fun onConfirmClick(view:View){
    if(mode == MODE_SELECT_CITY || mode == MODE_SELECT_CITY_WITHOUT_PERMISSION){

      Prefs.setPreference(applicationContext, "__LATITUDE__", latitude.toString())
      Prefs.setPreference(applicationContext, "__LONGITUDE__", longitude.toString())
      Prefs.setPreference(applicationContext, "__CITYNAME__", address)

      Thread { saveGeoDataSafely() }.start()

      val intent = Intent(applicationContext, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
      startActivity(intent)

    } else {

      // Used only as the result intent, carrying the extras back to the activity that started this
      // one for a result.
      val intent = Intent(this, AddPostActivity::class.java)

      intent.putExtra("latitude", latitude)
      intent.putExtra("longitude", longitude)
      intent.putExtra("address", address)

      setResult(RESULT_OK, intent)
    }

    this.finish()
  }

  /**
   * Mode values must match the "mode" extra the starting activity passes in.
   */
  companion object {
    private const val PERMISSIONS_REQUEST_CODE = 1
    private const val MODE_SELECT_CITY = "selectCity"
    private const val MODE_SELECT_CITY_WITHOUT_PERMISSION = "selectCityWithoutPermission"
    private const val MODE_SET_LOCATION = "setLocation"
    private const val MODE_SELECT_OFFER_PLACE = "selectOfferPlace"
  }
}
