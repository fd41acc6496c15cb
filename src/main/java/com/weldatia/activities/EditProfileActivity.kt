/*
 * Lets a user edit their profile: name, email, dial code with mobile number, national ID and a
 * cropped ID photo. The screen is filled from the User passed in the launching intent. A country
 * list, taken from cache or fetched, selects the entry whose dial code matches the user's. The
 * country picker, form validation and the camera or gallery to crop chain each leave their result
 * in fields (dialCode, uri, part), which callUpdateProfileService reads when it sends the request.
 * On a successful response the same User is updated from the form, saved to preferences and the
 * screen closes.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.CountryAdapter
import com.weldatia.fragments.ProfileFragment
import com.weldatia.model.Country
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.PermissionUtility
import com.weldatia.utils.RegExp
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.WebConstant
import com.github.siyamed.shapeimageview.RoundedImageView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call

import com.weldatia.utils.AppUtils

class EditProfileActivity : LocalizeActivity(), View.OnClickListener {
    private lateinit var userData: User
    /**
     * Stays 0 until selectCountry runs; callUpdateProfileService sends whatever value it holds and
     * stores it back into the user.
     */
    private var dialCode: Int = 0
    private var country: Country? = null
    private var file: File? = null
    /**
     * Set by takePicture just before the camera starts, then read when the REQUEST_CAMERA result
     * arrives to start cropping; reading it before either assignment or a restore throws.
     */
    private lateinit var uri: Uri
    /**
     * Null until a crop succeeds, so an update made without picking a new photo passes a null part
     * to the request.
     */
    private var part: MultipartBody.Part? = null
    private var currActivity: Activity = this
    private var currContext: Context = this
    /**
     * The two request codes tell camera and gallery results apart in onActivityResult, so they
     * must differ from each other and from CropImage's own request code.
     */
    private var REQUEST_CAMERA = 433
    private var RESULT_LOAD = 423
    /**
     * Holds the current country picker so selectCountry can close it; each opening of the picker
     * replaces it.
     */
    private var dialog: androidx.appcompat.app.AlertDialog? = null
    private var countriesList: ArrayList<Country> = ArrayList()


    companion object {
        // The extra key must match the one getData reads, and the User is read back with
        // getSerializableExtra.
        fun open(currActivity: Activity, userData: User, profileFragment: ProfileFragment) {
            val intent = Intent(currActivity, EditProfileActivity::class.java)
            intent.putExtra("userData", userData)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // Restored only when present, so a fresh start leaves the lateinit uri unset until
        // takePicture assigns it.
        savedInstanceState?.getParcelable<Uri>("uri")?.let { uri = it }
        val tvTitle: TextView = findViewById(R.id.tvTitle)
        tvTitle.text = getString(R.string.editProfile)
        // Must run before setCountries, which reads userData.dialCode.
        getData()
        // A cached country list lets the user's current country be selected at once. Otherwise the
        // list is fetched, cached for later screens, and the country is selected from it.
        if (AppPreferences.getInstance(currActivity).getCountryList() != null) {
            countriesList = AppPreferences.getInstance(currActivity).getCountryList()!!
            setCountries()
        } else
            callCountryListService()
        setListener()
    }

    // The camera's output URI outlives this instance, so a screen recreated meanwhile still finds it.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized check skips saving when no picture was started, since reading an unset
        // lateinit throws.
        if (::uri.isInitialized) outState.putParcelable("uri", uri)
    }

    private fun callCountryListService() {
        val call = APIClient.getClient().getCountryList()
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    val json = JSONObject(it)
                    // Cleared before adding so the list holds only this response's countries,
                    // never the earlier ones.
                    countriesList.clear()
                    val list: ArrayList<Country> = Gson().fromJson(
                        json.getJSONArray("data").toString(),
                        object : TypeToken<java.util.ArrayList<Country>>() {
                        }.type
                    )
                    countriesList.addAll(list)
                    AppPreferences.getInstance(currActivity).saveCountryList(countriesList)
                    setCountries()

                }
            }
        })
    }


    private fun getData() {
        if (intent != null) {
            // The cast throws if the activity was started without the "userData" extra, so it must
            // be opened through open.
            userData = intent.getSerializableExtra("userData") as User
            setData(userData)
        }
    }

    private fun setData(userData: User) {
        AppUtils.setText(findViewById<TextInputEditText>(R.id.etEmail), userData.email, "")
        AppUtils.setText(findViewById<EditText>(R.id.etMobile), userData.mobile, "")
        // Shown with a plus prefix, so a stored dial code "44" appears as "+44".
        AppUtils.setText(findViewById<TextView>(R.id.tvDialCode), "+" + userData.dialCode, "")
        AppUtils.setText(findViewById<EditText>(R.id.etName), userData.name, "")
        AppUtils.setText(findViewById<TextInputEditText>(R.id.etNationalID), userData.nationalId)
        // The image address is the base path joined directly to the stored file name.
        val imgURL = WebConstant.IMAGE_PATH_URL + userData.national_id_image
        AppUtils.loadImageCrop(
            imgURL,
            findViewById<RoundedImageView>(R.id.ivIdPhoto),
            R.drawable.id_placeholder,
            512,
            512
        )
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.btnUpdate).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llDialCode).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llUploadIDPhoto).setOnClickListener(this)
        findViewById<EditText>(R.id.etMobile).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // a leading zero is not allowed in the mobile number
                if (count == 1)
                    if (s?.toString().equals("0", false))
                        // Clearing the text calls onTextChanged again with count 0, so this does
                        // not loop.
                        findViewById<EditText>(R.id.etMobile).setText("")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> onBackPressed()
            R.id.btnUpdate -> {
                // The request is sent only when every field passes; otherwise the error labels
                // stay visible.
                if (checkValidation())
                    callUpdateProfileService()
            }
            R.id.llDialCode -> setCountry(countriesList)
            R.id.llUploadIDPhoto -> selectImage()
        }
    }

    fun selectCountry(country: Country) {
        this.country = country
        // When called from setCountries no picker has been opened, so dialog is null and nothing
        // is dismissed.
        dialog?.let {
            if (it.isShowing)
                dialog?.dismiss()
        }
        val tvDialCode = findViewById<TextView>(R.id.tvDialCode)
        tvDialCode.text = "+" + country.dialCode.toString()
        // The flag path is the base path joined to the country's flag file name.
        val imagePath: String = WebConstant.country_Flag_Path + country.flag
        AppUtils.loadImageCrop(
            imagePath,
            findViewById<ImageView>(R.id.ivFlags),
            R.drawable.country_placeholder,
            60,
            100
        )
        dialCode = country.dialCode

    }

    private fun setCountries() {
        // userData.dialCode is a string parsed with toInt, which throws on non-numeric text. Each
        // matching country is selected in turn, so if two countries share a code the later one in
        // the list stays selected.
        for (country in countriesList
            .filter { it.dialCode == userData.dialCode.toInt() })
            selectCountry(country)
    }

    private fun setCountry(array: ArrayList<Country>) {
        val builder = AlertDialog.Builder(currActivity)
        val inflater = layoutInflater
        // The trimmed search text is captured in onTextChanged and applied in afterTextChanged
        // once the edit is complete.
        var text = ""
        val dialoglayout: View = inflater.inflate(R.layout.dialog_select_country, null, false)
        builder.setView(dialoglayout)
        dialog = builder.create()
        // The list and search box are wired after show, on views of the already inflated layout.
        dialog?.show()
        val rvDialog: RecyclerView = dialoglayout.findViewById(R.id.rvDialog)
        rvDialog.layoutManager = LinearLayoutManager(currActivity)
        val adapter = CountryAdapter(currActivity, null, array)
        rvDialog.adapter = adapter
        dialoglayout.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                text = s.toString().trim()
            }

            override fun afterTextChanged(s: Editable) {
                adapter.filter(text)
            }

        })
        val window: Window = dialog?.window!!
        // A full-size window with a transparent background leaves the inflated layout to draw the
        // dialog's visible frame.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun callUpdateProfileService() {
        // Arguments are passed as typed, with the dial code as a string and part carrying the
        // photo only if one was cropped.
        val call = APIClient.getClient().updateUserProfile(
            findViewById<EditText>(R.id.etName).text.toString(),
            findViewById<TextInputEditText>(R.id.etEmail).text.toString(),
            dialCode.toString(),
            findViewById<EditText>(R.id.etMobile).text.toString(), findViewById<TextInputEditText>(R.id.etNationalID).text.toString(),
            part
        )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    val json = JSONObject(it)
                    val msg = json.getString("message")
                    AppUtils.showToast(currActivity, msg, false)
                    // The cached user is changed only after the server responds, so the values
                    // saved are the ones that were sent.
                    userData.name = findViewById<EditText>(R.id.etName).text.toString()
                    userData.email = findViewById<TextInputEditText>(R.id.etEmail).text.toString()
                    userData.mobile = findViewById<EditText>(R.id.etMobile).text.toString()
                    userData.dialCode = dialCode.toString()
                    userData.nationalId = findViewById<TextInputEditText>(R.id.etNationalID).text.toString()
                    // optJSONObject yields null when "data" is missing or not an object, which
                    // keeps the old photo name. If "data" exists without "national_id_image",
                    // getString throws.
                    val data = json.optJSONObject("data")
                    data?.let {
                        val id_proof = data.getString("national_id_image")
                        userData.national_id_image = id_proof

                    }
                    // Saving before finish means any later screen reading preferences sees the
                    // edited profile.
                    AppPreferences.getInstance(currActivity).saveUserDetails(userData)
                    finish()

                }
            }

        })
    }

    private fun checkValidation(): Boolean {
        // All three fields are checked even after one fails, so every error label is updated in a
        // single tap.
        var isValid = true
        val email = findViewById<TextInputEditText>(R.id.etEmail).text.toString().trim()
        val mobile = findViewById<EditText>(R.id.etMobile).text.toString().trim()
        val name = findViewById<EditText>(R.id.etName).text.toString().trim()

        if (RegExp.chkEmpty(name)) {
            findViewById<TextView>(R.id.tvNameError).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNameError).text = getString(R.string.fullNameError)
            isValid = false
        } else
            findViewById<TextView>(R.id.tvNameError).visibility = View.GONE

        if (RegExp.chkEmpty(mobile)) {
            findViewById<TextView>(R.id.tvMobileError).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvMobileError).text = getString(R.string.mobileError)
            isValid = false
        } else {
            // The phone format is checked only after the field is known to be non-empty, so one
            // error message shows at a time.
            if (RegExp.isValidPhone(mobile)) {
                findViewById<TextView>(R.id.tvMobileError).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvMobileError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvMobileError).text = getString(R.string.mobile_invalid)
                isValid = false
            }
        }

        if (RegExp.chkEmpty(email)) {
            findViewById<TextView>(R.id.tvEmailError).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvEmailError).text = getString(R.string.emailError)
            isValid = false
        } else if (!RegExp.isValidEmail(email)) {
            findViewById<TextView>(R.id.tvEmailError).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvEmailError).text = getString(R.string.email_invalid)
            isValid = false
        } else
            findViewById<TextView>(R.id.tvEmailError).visibility = View.GONE

        return isValid
    }

    private fun selectImage() {

        // When the check fails no chooser opens here; onRequestPermissionsResult calls selectImage
        // again once both camera permission results come back granted.
        if (PermissionUtility.checkCameraPermission(currActivity)) {

            val builder = AlertDialog.Builder(currActivity)
            val arrayAdapter =
                ArrayAdapter<String>(
                    currActivity,
                    android.R.layout.simple_spinner_dropdown_item
                )
            arrayAdapter.add(getString(R.string.camera))
            arrayAdapter.add(getString(R.string.gallery))
            builder.setAdapter(arrayAdapter,
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == 0)
                        takePicture()
                    else
                        galleryIntent()

                    dialog.dismiss()
                })
            builder.show()
        }

    }

    /**
     * Uses a folder named after the app under the public Pictures directory and returns null if
     * that folder cannot be created.
     */
    private fun getOutputMediaFile(): File? {
        val mediaStorageDir = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ), getString(R.string.app_name)
        )
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null
            }

        }
        // Names have one-second resolution, so two shots within the same second map to the same
        // file name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
    }

    private fun takePicture() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val out = getOutputMediaFile()
            uri = Uri.fromFile(out)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val applicationContext = currActivity.applicationContext
                val packageName = applicationContext.packageName
                val authorities = "$packageName.provider"
                val imageUri = FileProvider.getUriForFile(currActivity, authorities, out!!)
                uri = imageUri
            } else
                uri = Uri.fromFile(out)
            // The camera app writes the photo to this URI; the read and write grant flags let it
            // access a content URI it does not own.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.flags = intent.flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            //starting the intent for result
            startActivityForResult(intent, REQUEST_CAMERA)
        } catch (e: Exception) {
            // Any failure is only logged and no camera opens, so uri may already point at a file
            // that is never written.
            e.printStackTrace()
        }

    }

    private fun galleryIntent() {
        try {
            // Create intent to Open Image applications like Gallery, Google Photos
            val galleryIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            startActivityForResult(galleryIntent, RESULT_LOAD)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Gallery and camera results both lead to the crop screen: the gallery supplies the picked
        // URI, and the camera wrote to the saved uri. The crop result is handled last.
        if (requestCode == RESULT_LOAD) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A successful pick with no URI makes this throw.
                    val realUri = data.data!!
                    CropImage.activity(realUri)
                        .setInitialCropWindowPaddingRatio(0f)
                        .start(currActivity)
                }
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera returns no URI of its own, so the uri saved before launch is what
                // gets cropped.
                CropImage.activity(uri)
                    .setInitialCropWindowPaddingRatio(0f)
                    .start(currActivity)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // The crop result is read before the result code is checked, because both branches
            // below use it.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                val mImagePath = resultUri.path
                file = File(mImagePath)
                    if (file != null) {
                        // The form field name "national_id_image" is the same key the update
                        // response is read for.
                        val fileReqBody =
                            RequestBody.create(MediaType.parse("image/*"), file!!)
                        part = MultipartBody.Part.createFormData(
                            "national_id_image",
                            file!!.name,
                            fileReqBody
                        )
                        // Shows the cropped file at 120 by 120 as a preview; the upload part built
                        // above is what gets sent.
                        Picasso.get().load(file!!)
                            .resize(120, 120)
                            .placeholder(R.drawable.profile)
                            .into(findViewById<ImageView>(R.id.ivIdPhoto))
                    }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }

        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionUtility.REQUEST_CAMERA_PERMISSION) {
            // Both of the first two results must be present and not denied; a shorter result
            // array, as when the request was cancelled, does nothing.
            if (grantResults.size > 1 && grantResults[0] != PackageManager.PERMISSION_DENIED && grantResults[1] != PackageManager.PERMISSION_DENIED)
                selectImage()
        }
    }
}
