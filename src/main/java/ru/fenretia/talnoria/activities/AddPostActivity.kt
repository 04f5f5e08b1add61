/*
 * Runs a form for creating or editing a listing. The user picks a category, type, district and
 * metro, writes a description and an optional price, attaches up to ten photos and picks a place
 * on a map, and everything is sent as one multipart savePost request. onCreate wires the spinners
 * and buttons, seeds ids and text from intent extras, and calls loadFormData, whose reply fills
 * the four dropdown adapters and then selects the seeded ids. Photos, whether picked from the
 * gallery or given as JSON links, load one at a time through loadImages and PhotoTarget, and each
 * loaded bitmap gets a page in PhotoPagerAdapter and an indicator dot. The chosen place is kept in
 * shared preferences rather than a field, so validation and upload both read it back from Prefs.
 * After a successful save a dialog offers sharing, and both of its paths end on MainActivity in
 * mode "my".
 */
package ru.fenretia.talnoria.activities

import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import app.adapters.DropdownAdapter
import app.ui.binding.AddPostBinding
import app.talnoria.ApiClient
import app.talnoria.ImageSource
import app.talnoria.Prefs

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.ImagePickerMode
import com.esafirm.imagepicker.features.registerImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.material.snackbar.Snackbar

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.Locale

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import ru.fenretia.talnoria.R

class AddPostActivity : BaseContentActivity(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var binding: AddPostBinding
    /**
     * Ids of the selected dropdown items, where an empty string means nothing is chosen, because
     * every placeholder first row carries id "". They can be seeded from intent extras before the
     * dropdown data has arrived.
     */
    var categoryId: String = ""
    var typeId: String = ""
    var districtId: String = ""
    var metroId: String = ""
    /**
     * Set only when the intent carries parsed_id. Its presence switches the title to editing and
     * adds a parsed_id field to the upload.
     */
    private var parsedId: String? = null
    /**
     * Cached place name. onPublishClicked reloads it from Prefs before checking it, because
     * onMapResult writes the place only to preferences.
     */
    private var lastLocation: String = ""

    /**
     * Built during construction with the activity as its context. PhotoTarget reaches it through
     * the activity to add loaded bitmaps.
     */
    val photoAdapter: PhotoPagerAdapter = PhotoPagerAdapter(this)
    /**
     * Holds one dot per bitmap in photoAdapter, in the same order, so highlightDot and removeDot
     * can index both lists by pager position.
     */
    private val dotViews = mutableListOf<ImageView>()
    /**
     * Keeps a reference to each Glide target that loadImages starts.
     */
    private val targets = mutableListOf<CustomTarget<*>>()

    /**
     * There is one adapter per spinner. Each receives a list whose first entry is a placeholder
     * with id "", and after loading each is asked for the position of the seeded id.
     */
    private val categoryAdapter = DropdownAdapter(this, true)
    private val typeAdapter = DropdownAdapter(this, true)
    private val districtAdapter = DropdownAdapter(this, true)
    private val metroAdapter = DropdownAdapter(this, true)

    /**
     * Declared as a field initializer, so registration happens before the activity starts, which
     * the Activity Result API requires. onMapResult handles the returned place and re-enables the
     * place button that was disabled on launch.
     */
    private val mapLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), { result ->
        onMapResult(result)
    })

    /**
     * Receives the return from the share chooser opened by sendShareIntent; onShareResult then
     * leaves the screen.
     */
    private val shareLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), { result ->
        onShareResult(result)
    })

    /**
     * Receives the images the user picked in the gallery picker; addPickedImages turns each into a
     * MediaStore content Uri.
     */
    private val imagePickerLauncher = registerImagePicker { images ->
        addPickedImages(images)
    }

    /**
     * Builds the form and requests the dropdown data. The ids, description and price come from the
     * extras, and only the reply from loadFormData turns those ids into spinner selections.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflates the form into the base activity's contentLayout and attaches it there, while
        // navBinding.root, the base layout with the drawer, becomes the content view.
        binding = AddPostBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)
        setupDrawer()
        // Shows the progress indicator and starts the dropdown request. Selecting categoryId,
        // typeId, districtId and metroId happens in the reply, not here.
        loadFormData()

        // A place saved on an earlier visit is reused, and the place button is then labelled as
        // editing the place.
        lastLocation = Prefs.getPreference(applicationContext, "__PREFS_LAST_LOCATION__", "")
        if (lastLocation != "") {
            binding.placeButton.setText(resources.getString(R.string.edit_offer_place))
        }
        val extras = intent.extras

        binding.categorySpinner.adapter = categoryAdapter
        binding.categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Each adapter item is a map with name and id keys. Choosing the placeholder row
                // sets the id back to "", which onPublishClicked treats as not chosen.
                val item = categoryAdapter.getItem(position) as HashMap<*, *>
                categoryId = item["id"] as String
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.typeSpinner.adapter = typeAdapter
        binding.typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = typeAdapter.getItem(position) as HashMap<*, *>
                typeId = item["id"] as String
                // цена указывается только для типа "4"
                if (typeId == "4") {
                    binding.priceInput.setVisibility(View.VISIBLE)
                } else {
                    binding.priceInput.setVisibility(View.GONE)
                    // Clearing the field keeps a price typed while type "4" was selected from
                    // being sent with another type, because savePost always sends post_price.
                    binding.priceInput.setText("")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.districtSpinner.adapter = districtAdapter
        binding.districtSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = districtAdapter.getItem(position) as HashMap<*, *>
                districtId = item["id"] as String
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.metroSpinner.adapter = metroAdapter
        binding.metroSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = metroAdapter.getItem(position) as HashMap<*, *>
                metroId = item["id"] as String
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        if (extras != null) {
            if (extras.containsKey("category_id")) {
                // toString() on the nullable getString result turns a null value into the text
                // "null", not into null. savePost omits district_id and metro_id only when they
                // equal that text.
                categoryId = extras.getString("category_id").toString()
            }
            if (extras.containsKey("type_id")) {
                typeId = extras.getString("type_id").toString()
            }
            if (extras.containsKey("district_id")) {
                districtId = extras.getString("district_id").toString()
            }
            if (extras.containsKey("metro_id")) {
                metroId = extras.getString("metro_id").toString()
            }
            if (extras.containsKey("parsed_text")) {
                binding.descriptionInput.setText(extras.getString("parsed_text"))
            }
            if (extras.containsKey("parsed_price")) {
                binding.priceInput.setText(extras.getString("parsed_price"))
            }
            // The title is set only when the intent has extras at all. Without extras the activity
            // keeps its default title, and parsedId stays null.
            val titleRes: Int
            if (extras.containsKey("parsed_id")) {
                parsedId = extras.getString("parsed_id")
                titleRes = R.string.editing_a_record
            } else {
                titleRes = R.string.adding_an_entry
            }
            setTitle(getString(titleRes))
        }

        binding.publishButton.setOnClickListener { view -> onPublishClicked(view) }
        binding.addPhotoButton.setOnClickListener { view -> onAddPhotoClicked(view) }
        binding.addMorePhotoButton.setOnClickListener { view -> onAddMorePhotoClicked(view) }
        binding.photoPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                highlightDot(position)
            }
        })

        // A missing images_json, or one that does not parse as a JSON array, yields null: the
        // parse error is swallowed and no photos are preloaded.
        val imagesJson: JSONArray? = if (extras != null && extras.containsKey("images_json")) {
            val json = extras.getString("images_json")
            try {
                JSONArray(json)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // Hides the indicator that loadFormData has just shown. Later, loadImages and the
        // form-data reply each show or hide it again.
        hideProgress()
        // The adapter is attached before addImagesFromJson so that the bitmaps PhotoTarget adds
        // appear as pages.
        binding.photoPager.setAdapter(photoAdapter)
        if (imagesJson != null) {
            addImagesFromJson(imagesJson)
        }

        binding.swipeRefresh.setOnRefreshListener(this)
        // Swipe-to-refresh gestures are turned off, so the layout serves only as a busy spinner
        // during upload, and onRefresh is never needed.
        binding.swipeRefresh.setEnabled(false)

        // Reads the same preference as lastLocation above, this time to show the saved place name
        // under the place button.
        val savedLocation = Prefs.getPreference(this, "__PREFS_LAST_LOCATION__", "")
        if (savedLocation != "") {
            binding.placeText.setText(savedLocation)
            binding.placeText.visibility = View.VISIBLE
        }
        binding.placeButton.setOnClickListener { view -> onPlaceClicked(view) }
    }

    /**
     * Requests getDataForAddPost with the device language, falling back to "ru" when the locale
     * reports none, and rebuilds all four dropdowns from the reply.
     */
    private fun loadFormData() {
        val lang = Locale.getDefault().language.ifEmpty { "ru" }
        val params = hashMapOf(
            "lang" to lang
        )

        showProgress()
        ApiClient(this).get("getDataForAddPost", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                try {
                    // A null reply or success false shows a connection error. A missing key or a
                    // malformed item throws a JSONException, which is caught below with the same
                    // message, and hideProgress runs in every case.
                    if (response != null && response.getBoolean("success")) {
                        // категории
                        val categories = response.getJSONArray("categories")
                        // Each list starts with a placeholder whose id is "", so position 0 means
                        // nothing selected.
                        val categoriesList = ArrayList<Map<String, Any>>()
                        val firstCategory = HashMap<String, Any>()
                        firstCategory["name"] = getString(R.string.select_category)
                        firstCategory["id"] = ""
                        categoriesList.add(firstCategory)
                        for (i in 0 until categories.length()) {
                            val item = categories.getJSONObject(i)
                            val category = HashMap<String, Any>()
                            category["name"] = item.getString("category_name")
                            category["id"] = item.getString("category_id")
                            categoriesList.add(category)
                            // setItems gets the whole list on every pass, so after the loop the
                            // adapter holds the placeholder plus all N categories. With an empty
                            // categories array the loop never runs and the adapter receives no
                            // items, not even the placeholder.
                            categoryAdapter.setItems(categoriesList)
                            categoryAdapter.notifyDataSetChanged()
                        }

                        // типы
                        val types = response.getJSONArray("types")
                        val typesList = ArrayList<Map<String, Any>>()
                        val firstType = HashMap<String, Any>()
                        firstType["name"] = getString(R.string.select_type)
                        firstType["id"] = ""
                        typesList.add(firstType)
                        for (i in 0 until types.length()) {
                            val item = types.getJSONObject(i)
                            val type = HashMap<String, Any>()
                            type["name"] = item.getString("type_name")
                            type["id"] = item.getString("type_id")
                            typesList.add(type)
                            typeAdapter.setItems(typesList)
                            typeAdapter.notifyDataSetChanged()
                        }

                        // районы
                        val districts = response.getJSONArray("districts")
                        // Unlike categories and types, an empty districts array hides the spinner,
                        // and districtId then keeps its seeded or initial value. Metros follow the
                        // same rule below.
                        if (districts.length() > 0) {
                            val districtsList = ArrayList<Map<String, Any>>()
                            val firstDistrict = HashMap<String, Any>()
                            firstDistrict["name"] = getString(R.string.select_district)
                            firstDistrict["id"] = ""
                            districtsList.add(firstDistrict)
                            for (i in 0 until districts.length()) {
                                val item = districts.getJSONObject(i)
                                val district = HashMap<String, Any>()
                                district["name"] = item.getString("district_name")
                                district["id"] = item.getString("district_id")
                                districtsList.add(district)
                                districtAdapter.setItems(districtsList)
                                districtAdapter.notifyDataSetChanged()
                            }
                            binding.districtSpinner.setVisibility(View.VISIBLE)
                        } else {
                            binding.districtSpinner.setVisibility(View.GONE)
                        }

                        // метро
                        val metros = response.getJSONArray("metros")
                        if (metros.length() > 0) {
                            val metrosList = ArrayList<Map<String, Any>>()
                            val firstMetro = HashMap<String, Any>()
                            firstMetro["name"] = getString(R.string.select_metro)
                            firstMetro["id"] = ""
                            metrosList.add(firstMetro)
                            for (i in 0 until metros.length()) {
                                val item = metros.getJSONObject(i)
                                val metro = HashMap<String, Any>()
                                metro["name"] = item.getString("metro_name")
                                metro["id"] = item.getString("metro_id")
                                metrosList.add(metro)
                                metroAdapter.setItems(metrosList)
                                metroAdapter.notifyDataSetChanged()
                            }
                            binding.metroSpinner.setVisibility(View.VISIBLE)
                        } else {
                            binding.metroSpinner.setVisibility(View.GONE)
                        }

                        // устанавливаем выбранные значения
                        val indexCategory = categoryAdapter.indexOfId(categoryId)
                        binding.categorySpinner.setSelection(indexCategory)

                        val indexType = typeAdapter.indexOfId(typeId)
                        binding.typeSpinner.setSelection(indexType)

                        val indexDistrict = districtAdapter.indexOfId(districtId)
                        binding.districtSpinner.setSelection(indexDistrict)

                        val indexMetro = metroAdapter.indexOfId(metroId)
                        binding.metroSpinner.setSelection(indexMetro)
                    } else {
                        // обработка ошибки
                        Log.v("talnoria", "error request")
                        Toast.makeText(this@AddPostActivity, getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Log.v("talnoria", "json error", e)
                    Toast.makeText(this@AddPostActivity, getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show()
                }
                hideProgress()
            }
        })
    }

    /**
     * Builds a content Uri from each picked image's MediaStore id, so Glide reads the photos
     * through the content resolver. The images are then loaded in order starting at index 0.
     */
    private fun addPickedImages(images: List<Image>) {
        val imageSources = ArrayList<ImageSource>()
        for (i in images.indices) {
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images[i].id)
            imageSources.add(ImageSource(uri))
        }
        loadImages(imageSources, 0)
    }

    /**
     * Collects parsedphoto_biglink from each object and skips links containing noimage.png. An
     * entry that is not an object, or lacks the key, is logged and skipped without stopping the
     * rest.
     */
    private fun addImagesFromJson(array: JSONArray) {
        val imageSources = ArrayList<ImageSource>()
        for (i in 0 until array.length()) {
            try {
                val obj = array.getJSONObject(i)
                if (obj != null) {
                    Log.v("talnoria", "addBitmapFromURL")
                    val url = obj.getString("parsedphoto_biglink")
                    if (!url.contains("noimage.png")) {
                        imageSources.add(ImageSource(url))
                    }
                }
            } catch (e: Exception) {
                Log.v("talnoria", "addBitmapFromURL: " + e.message)
            }
        }
        loadImages(imageSources, 0)
    }

    /**
     * Re-enables the place button in every case, because onPlaceClicked disabled it. Coordinates
     * and address are stored only on RESULT_OK.
     */
    private fun onMapResult(result: ActivityResult) {
        binding.placeButton.setEnabled(true)

        // A missing extra is stored as the string "null", because toString() is applied to the
        // nullable value.
        if (result.resultCode == RESULT_OK) {
            Prefs.setPreference(applicationContext, "__LAST_LATITUDE__", result.data?.extras?.get("latitude").toString())
            Prefs.setPreference(applicationContext, "__LAST_LONGITUDE__", result.data?.extras?.get("longitude").toString())
            Prefs.setPreference(applicationContext, "__PREFS_LAST_LOCATION__", result.data?.extras?.get("address").toString())
            binding.placeText.setText(result.data?.extras?.get("address").toString())
            binding.placeText.visibility = View.VISIBLE
            binding.placeButton.setText(resources.getString(R.string.edit_offer_place))
        }
    }

    /**
     * Checks in this order: place, category, type, description present, description length, and at
     * least one photo. It shows the first failing message and stops. trim { it <= ' ' } strips
     * spaces and control characters at both ends, so a description of nine letters padded with
     * spaces passes the empty check but stops at the length check.
     */
    private fun onPublishClicked(view: View) {
        val postText = binding.descriptionInput.text.toString().trim { it <= ' ' }
        val postPrice = binding.priceInput.text.toString().trim { it <= ' ' }
        // Read fresh from Prefs, because onMapResult stores the place there and does not update
        // this field.
        lastLocation = Prefs.getPreference(applicationContext, "__PREFS_LAST_LOCATION__", "")
        if (lastLocation == "") {
            Snackbar.make(view, getString(R.string.specify_the_place_of_the_deal), Snackbar.LENGTH_LONG).setAction("Action", null).show()
            return
        }
        if (categoryId == "") {
            Snackbar.make(view, getString(R.string.select_category), Snackbar.LENGTH_LONG).setAction("Action", null).show()
            return
        }
        if (typeId == "") {
            Snackbar.make(view, getString(R.string.select_type), Snackbar.LENGTH_LONG).setAction("Action", null).show()
            return
        }
        if (postText.isEmpty()) {
            Snackbar.make(view, getString(R.string.enter_a_description), Snackbar.LENGTH_LONG).setAction("Action", null).show()
            return
        }
        if (postText.length < 10) {
            Snackbar.make(view, getString(R.string.description_must_be_more_than_10_characters), Snackbar.LENGTH_LONG).setAction("Action", null).show()
            return
        }
        // Type "3" is the only type allowed without photos. Only loaded bitmaps count, so photos
        // still loading when publish is pressed are not counted.
        if (photoAdapter.bitmaps.size < 1 && typeId != "3") {
            Snackbar.make(view, getString(R.string.upload_at_least_one_photo), Snackbar.LENGTH_LONG).setAction("Action", null).show()
            return
        }

        // Deferred with post, so the upload starts on the main thread in a later message, after
        // this click handler has returned.
        binding.swipeRefresh.post {
            startUpload(postText, postPrice)
        }
    }

    /**
     * Required by OnRefreshListener. Refresh gestures are disabled in onCreate, so the body does
     * nothing.
     */
    override fun onRefresh() {}

    /**
     * Turns on the spinner and then builds and sends the request. savePost turns refreshing on
     * again just before enqueueing.
     */
    private fun startUpload(postText: String, postPrice: String) {
        binding.swipeRefresh.setRefreshing(true)
        savePost(postText, postPrice)
    }

    private fun onAddPhotoClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        openImagePicker()
    }

    /**
     * Opens the same picker as the first button, and new picks are appended after the bitmaps
     * already loaded.
     */
    private fun onAddMorePhotoClicked(v: View) {
        openImagePicker()
    }

    /**
     * The button stays disabled until onMapResult runs, which prevents a second map launch in the
     * meantime.
     */
    private fun onPlaceClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        binding.placeButton.setEnabled(false)

        val mapIntent = Intent(applicationContext, MapActivity::class.java)
        val extras = Bundle()
        extras.putString("mode", "selectOfferPlace")
        mapIntent.putExtras(extras)
        mapLauncher.launch(mapIntent)
    }

    private fun onShareResult(result: ActivityResult) {
        // Either result from the share chooser leads to the user's own posts, and this screen is
        // finished.
        if (result.resultCode == RESULT_OK || result.resultCode == RESULT_CANCELED) {
            val intent = Intent(this@AddPostActivity, MainActivity::class.java)
            val bundle = Bundle()
            bundle.putString("mode", "my")
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Allows several images per pick, at most 10, which matches the adapter's cap of 10 bitmaps. A
     * later pick can still bring the total above that cap, and addBitmap drops the surplus
     * bitmaps.
     */
    private fun openImagePicker() {
        val config = ImagePickerConfig {
            mode = ImagePickerMode.MULTIPLE
            theme = R.style.myImagePickerTheme
            isFolderMode = true
            isShowCamera = true
            limit = 10
            folderTitle = getString(R.string.all_photos)
            imageTitle = getString(R.string.photo_selection)
        }
        imagePickerLauncher.launch(config)
    }

    /**
     * Builds a multipart form from the stored token, coordinates and place name, the selected ids,
     * the texts and every loaded bitmap, then enqueues savePost. For example, with two bitmaps the
     * request gets parts named file0 and file1, with filenames file0.jpg and file1.jpg, each a
     * JPEG at quality 70.
     */
    private fun savePost(postText: String?, postPrice: String?) {
        // token
        val token = Prefs.getPreference(this, "__TOKEN__", "")
        // last latitude
        val lastLatitude = Prefs.getPreference(this, "__LAST_LATITUDE__", "")
        // last longitude
        val lastLongitude = Prefs.getPreference(this, "__LAST_LONGITUDE__", "")
        // last location
        val lastLocation = Prefs.getPreference(this, "__PREFS_LAST_LOCATION__", "")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", token)
            .addFormDataPart("category_id", categoryId)
            .addFormDataPart("lat", lastLatitude)
            .addFormDataPart("lng", lastLongitude)
            .addFormDataPart("location_name", lastLocation)
            .addFormDataPart("type_id", typeId)
        if (postText != null) body.addFormDataPart("post_text", postText)
        if (postPrice != null) body.addFormDataPart("post_price", postPrice)
        // Only the literal text "null" is skipped, which is what toString() produced for a missing
        // extra. An empty id is still sent as an empty field.
        if (districtId != "null") {
            body.addFormDataPart("district_id", districtId)
        }
        if (metroId != "null") {
            body.addFormDataPart("metro_id", metroId)
        }
        // Present only when the screen was opened to edit an existing record, as set from the
        // extras.
        if (parsedId != null) {
            body.addFormDataPart("parsed_id", parsedId!!)
        }

        val count = photoAdapter.bitmaps.size
        val jpg = "image/jpg".toMediaType()
        for (i in 0 until count) {
            val bitmap = photoAdapter.bitmaps.get(i)
            val stream = ByteArrayOutputStream()
            // Each bitmap is recompressed in memory, so the whole body, every image included, is
            // held in memory before it is sent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
            val byteArray: ByteArray = stream.toByteArray()
            // The part is added with explicit headers rather than addFormDataPart, which names the
            // parts file0 to fileN-1 in adapter order.
            val headers = Headers.headersOf("Content-Disposition", "form-data; name=\"file" + i + "\"; filename=\"file" + i + ".jpg\"")
            body.addPart(headers, byteArray.toRequestBody(jpg))
        }
        val data = body.build()

        // Disabled until the reply arrives to prevent a second submission. The callback re-enables
        // it before doing anything else.
        binding.publishButton.setEnabled(false)

        binding.swipeRefresh.setRefreshing(true)
        ApiClient(this).enqueue("savePost", data, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                binding.publishButton.setEnabled(true)
                binding.swipeRefresh.setRefreshing(false)
                if (response != null) {
                    try {
                        // The comparison is done on the string, so a JSON boolean true or the
                        // string "true" both pass. A reply without success or parsed_id shows the
                        // connection error, and the screen stays as it is.
                        if (response.getString("success") == "true") {
                            val savedId = response.getString("parsed_id")
                            // An empty or "null" id shows no dialog, and the user stays on the
                            // form.
                            if (savedId != "" && savedId != "null") {
                                val builder = AlertDialog.Builder(this@AddPostActivity)
                                builder
                                    .setMessage(getString(R.string.share_friends_offer))
                                    .setTitle(getString(R.string.share_ads_friends))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.share_friends_positive), DialogInterface.OnClickListener { dialogInterface, i ->
                                        sendShareIntent(
                                            savedId)
                                    })
                                    .setNegativeButton(getString(R.string.share_friends_negative), DialogInterface.OnClickListener { dialog, id ->
                                        dialog.cancel()
                                        // The negative choice goes straight to the user's own
                                        // posts and finishes this screen, just as onShareResult
                                        // does after sharing.
                                        val intent = Intent(this@AddPostActivity, MainActivity::class.java)
                                        val bundle = Bundle()
                                        bundle.putString("mode", "my")
                                        intent.putExtras(bundle)
                                        startActivity(intent)
                                        finish()
                                    })

                                val alertDialog = builder.create()
                                alertDialog.show()
                            }
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@AddPostActivity, R.string.failed_to_establish_connection, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Highlights the dot for the current pager page. When there are no pages nothing is touched,
     * because dotViews is then empty as well.
     */
    private fun updateDots() {
        val current = binding.photoPager.currentItem
        if (photoAdapter.count > 0) {
            highlightDot(current)
        }
    }

    /**
     * Builds a plain-text message that links to the post page for parsedId and opens a chooser. A
     * null or "null" id sends nothing, and the screen then stays open.
     */
    private fun sendShareIntent(parsedId: String?) {
        if (parsedId == null || parsedId == "null") return
        val sendIntent = Intent()
        sendIntent.setAction(Intent.ACTION_SEND)
        sendIntent.setType("text/plain")
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Посмотри моё объявление в " + getString(R.string.app_name) + " " + getString(R.string.site_url) + "post/" + parsedId + "?utm=mobile_share_android")
        shareLauncher.launch(Intent.createChooser(sendIntent, getString(R.string.share_ads_friends)))
    }

    /**
     * Shows one page per bitmap, followed by one page per Uri. instantiateItem builds each page
     * fresh and destroyItem removes it, and each page's remove button deletes that page's bitmap.
     */
    inner class PhotoPagerAdapter(context: Context) : PagerAdapter() {
        /**
         * Held weakly, so the adapter itself does not keep the context alive.
         */
        private val contextRef = WeakReference(context)
        /**
         * Pages at positions past the bitmaps read from this list, offset by bitmaps.size.
         */
        private val uris: MutableList<Uri> = mutableListOf()
        val bitmaps: MutableList<Bitmap> = mutableListOf()

        fun addBitmap(bitmap: Bitmap) {
            // Caps the pager at 10 bitmaps. Any further bitmap is dropped without a dot and
            // without any message.
            if (bitmaps.size >= 10) return
            bitmaps.add(bitmap)
            notifyDataSetChanged()
            // The dot is added after the bitmap, so when highlightDot loops up to count, dotViews
            // already has an entry for the new page.
            addDot()
            updateVisibility()
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as RelativeLayout)
        }

        override fun getCount(): Int = bitmaps.size + uris.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(contextRef.get()).inflate(R.layout.pager_additem, container, false)
            val imageView = view.findViewById<ImageView>(R.id.imageView)
            val removeImageView = view.findViewById<ImageView>(R.id.removephoto)
            // The position is captured when the page is built. After a removal the adapter is
            // detached and reattached, so every page is rebuilt with its current position.
            removeImageView.setOnClickListener { v ->
                onRemovePhotoClicked(this@AddPostActivity, this@PhotoPagerAdapter, position, v)
            }
            // For example, with 3 bitmaps and 2 uris, position 4 shows uris[1].
            if (position < bitmaps.size) {
                imageView.setImageBitmap(bitmaps[position])
            } else {
                val imageIndex = position - bitmaps.size
                try {
                    imageView.setImageURI(uris[imageIndex])
                } catch (e: Exception) {
                    Log.v("talnoria", "json error", e)
                }
            }
            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj as RelativeLayout
        }

        /**
         * Detaching the adapter before removing the bitmap, and reattaching it afterwards, makes
         * the ViewPager drop and rebuild every page, so no page keeps a stale position or bitmap.
         */
        private fun onRemovePhotoClicked(addPostActivity: AddPostActivity, self: AddPostActivity.PhotoPagerAdapter, position: Int, @Suppress("UNUSED_PARAMETER") v: View) {
            binding.photoPager.setAdapter(null)
            self.bitmaps.removeAt(position)
            binding.photoPager.setAdapter(photoAdapter)
            // Removes the dot at the same position, which keeps dotViews aligned with the bitmaps.
            removeDot(position)
            updateVisibility()
        }

        /**
         * When there are pages, the empty-state group and the first add button give way to the
         * add-more button and a count text, and the pager moves to the last page. For example,
         * after a third photo is added it shows index 2, and the text is formatted with 3.
         */
        private fun updateVisibility() {
            if (count > 0) {
                binding.emptyPhotoGroup.setVisibility(View.GONE)
                binding.addPhotoButton.setVisibility(View.GONE)
                binding.morePhotoText.setVisibility(View.VISIBLE)
                binding.addMorePhotoButton.setVisibility(View.VISIBLE)
                binding.morePhotoText.setText(getString(R.string.more_photo_of_ten, count))
                binding.photoPager.setCurrentItem(count - 1, true)
            } else {
                binding.emptyPhotoGroup.setVisibility(View.VISIBLE)
                binding.addPhotoButton.setVisibility(View.VISIBLE)
                binding.morePhotoText.setVisibility(View.GONE)
                binding.addMorePhotoButton.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Appends an unhighlighted dot to both dotsLayout and dotViews, then highlights the current
     * page again.
     */
    fun addDot() {
        val dot = ImageView(this)
        dot.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_dot_off))
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        binding.dotsLayout.addView(dot, params)
        dotViews.add(dot)
        updateDots()
    }

    /**
     * Removes the dot at this position from both the layout and dotViews, which must stay matched
     * by index.
     */
    fun removeDot(position: Int) {
        binding.dotsLayout.removeViewAt(position)
        dotViews.removeAt(position)
        updateDots()
    }

    /**
     * Sets ic_dot_on on the dot at position and ic_dot_off on every other dot below the adapter
     * count. It relies on dotViews having at least count entries.
     */
    fun highlightDot(position: Int) {
        val photoCount = photoAdapter.count
        for (i in 0 until photoCount) {
            val resId = if (i == position) R.drawable.ic_dot_on else R.drawable.ic_dot_off
            val drawable = ContextCompat.getDrawable(applicationContext, resId)
            if (drawable != null) {
                dotViews[i].setImageDrawable(drawable)
            }
        }
    }

    /**
     * Loads images one at a time. Each index gets a PhotoTarget, and when that load completes or
     * fails the target calls back with index + 1, so bitmaps reach the pager in list order. For
     * example, with 3 sources the calls run with 0, 1 and 2, and the call with 3 ends the chain by
     * returning to the first page, refreshing the dots and hiding progress.
     */
    fun loadImages(images: List<ImageSource>, index: Int) {
        showProgress()

        if (index < images.size) {
            Log.v("talnoria", "Glide load to mTarget")
            val target = PhotoTarget(index, this@AddPostActivity, images)
            targets.add(target)

            val photoUrl = images[index].url
            val photoUri = images[index].uri

            val req: RequestBuilder<Bitmap>
            // A non-empty url takes priority over uri, and only Uri loads are downscaled to fit
            // within 1200 by 1200.
            if (photoUrl != null && photoUrl.isNotEmpty()) {
                // Загрузка по ссылке
                req = Glide.with(this@AddPostActivity)
                    .asBitmap()
                    .load(photoUrl)
            } else if (photoUri != null) {
                // Загрузка из Uri
                req = Glide.with(this@AddPostActivity)
                    .asBitmap()
                    .load(photoUri)
                    .override(1200, 1200)
            } else {
                // Нет данных — пропускаем и переходим к следующему
                loadImages(images, index + 1)
                return
            }

            // Glide delivers the bitmap or the failure to the target, and either way the target
            // continues the chain.
            req.placeholder(R.drawable.progress_animation)
                .fitCenter()
                .into(target)
        } else {
            // Runs once per chain, after the last source has loaded or failed.
            binding.photoPager.setCurrentItem(0, true)
            updateDots()
            hideProgress()
        }
    }

    /**
     * Each target carries its own index, so completing it, or failing to load, advances the chain.
     * It holds a strong reference to the activity until it is released.
     */
    class PhotoTarget(private val index: Int, private val activity: AddPostActivity, private val images: List<ImageSource>) :
        CustomTarget<Bitmap>() {
        /**
         * Adds the bitmap, which addBitmap drops once the ten-bitmap cap is reached, and starts
         * the next load.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            Log.v("talnoria", "onResourceReady" + index)
            activity.photoAdapter.addBitmap(resource)
            activity.loadImages(images, index + 1)
        }
        /**
         * A failed source is skipped, so one bad link does not stop the remaining loads.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            activity.loadImages(images, index + 1)
        }
        /**
         * Left empty. The adapter keeps its own reference to each bitmap it received.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }
}
