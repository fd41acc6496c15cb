/*
 * Runs the sign-up screen: it gathers name, national ID, mobile, email, password and a cropped ID
 * photo, checks them, and posts them as a multipart request before handing off to OTP
 * verification. On creation it fills the country list from the preference cache or the network,
 * and preselects the country whose dialCode is 966. The photo goes from the camera or gallery into
 * the crop screen, and the cropped result becomes the `part` field that validation requires and
 * the sign-up call sends. The FCM token is fetched asynchronously into `fcmID`, so a sign-up sent
 * before it arrives carries an empty string.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Context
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
import android.util.Log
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
import com.weldatia.model.Country
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.utils.PermissionUtility
import com.weldatia.utils.RegExp
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.WebConstant
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_register.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import com.weldatia.utils.AppUtils

class RegisterActivity : LocalizeActivity(), View.OnClickListener {
    /**
     * `currActivity` and `currContext` both hold this activity, and the rest of the class passes
     * `currActivity` wherever a context or activity is needed.
     */
    private var currActivity: Activity = this
    private var currContext: Context = this
    private var country: Country? = null
    private var dialog: AlertDialog? = null
    /**
     * `dialCode` and `countryId` stay 0 until `selectCountry` runs. They are sent with
     * registration and passed on to OTPActivity.
     */
    private var dialCode: Int = 0
    private var file: File? = null
    /**
     * Set by `takePicture` just before the camera starts, and read back in `onActivityResult` for
     * the camera request code to locate the captured image.
     */
    private lateinit var uri: Uri
    /**
     * Null until a crop succeeds. `checkRegisterValidations` refuses sign-up while it is null, and
     * `callRegisterService` sends it as the ID image.
     */
    private var part: MultipartBody.Part? = null
    /**
     * Request codes that let `onActivityResult` tell camera, gallery and crop results apart. They
     * must stay distinct from each other and from `CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE`.
     */
    private var REQUEST_CAMERA = 433
    private var RESULT_LOAD = 423
    private var countryId: Int = 0
    /**
     * Stays empty until the Firebase callback in `getFcmToken` fills it.
     */
    private var fcmID = ""


    private var countriesList = ArrayList<Country>()

    companion object {
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, RegisterActivity::class.java)
            // With CLEAR_TOP, an existing RegisterActivity in the task has the activities above it
            // cleared rather than a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            currActivity.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before `setListener` and `selectedLang`, because both look up
        // views from it.
        setContentView(R.layout.activity_register)
        setListener()
        getFcmToken()
        // A cached list skips the network call entirely. Only a null cache triggers
        // `callCountryListService`, which then fills the cache for later launches.
        if (AppPreferences.getInstance(currActivity).countryList != null) {
            countriesList = AppPreferences.getInstance(currActivity).countryList!!
            setCountries()
        } else {
            callCountryListService()
        }
        selectedLang(AppSession.getLocale())
    }

    private fun getFcmToken() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // On failure `fcmID` keeps its empty default, and registration still proceeds
                    // with it.
                    if (!task.isSuccessful) {
                        Log.w("", "getInstanceId failed", task.exception)
                        return
                    }
                    // Get new Instance ID token
                    fcmID = task.result?.token!!

                    // Log token
                    Log.d("fcm Token", fcmID)
                }
            })

    }

    //service calling................................................
    private fun callCountryListService() {

        val call = APIClient.getClient().getCountryList()
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            // A null response changes nothing, so the previous list and selection stay in place.
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    // The list is cleared first so the server's `data` array replaces the contents
                    // instead of being appended to them.
                    countriesList.clear()
                    countriesList.addAll(
                        Gson().fromJson(
                            jsonObject.getJSONArray("data").toString(),
                            object : TypeToken<ArrayList<Country>>() {

                            }.type
                        )
                    )
                    // Caching here is what lets the next `onCreate` take the cached branch.
                    AppPreferences.getInstance(currActivity).saveCountryList(countriesList)
                    setCountries()
                }


            }

        })

    }


    private fun setListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.btnSignIn).setOnClickListener(this)
        findViewById<TextView>(R.id.btnSignUp).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tvTerms).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tvPrivacyPolicy).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llNationality).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAR).setOnClickListener(this)
        findViewById<TextView>(R.id.tvEng).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llUploadIDPhoto).setOnClickListener(this)
        findViewById<EditText>(R.id.etMobile).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // `count == 1` means a single character was just inserted. The field is cleared only
            // when the whole text is then exactly "0". Typing "0" into an empty field clears it,
            // while typing "5" after "0" gives "05" and is kept.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (count == 1) {
                    if (s?.toString().equals("0")) etMobile.setText("")
                }
            }

        })
    }

    override fun onClick(v: View?) {
        // Language taps act only when the other locale is active, so tapping the current language
        // does nothing.
        when (v!!.id) {
            R.id.ivBack -> onBackPressed()
            R.id.btnSignIn -> LoginActivity.open(currActivity)
            // Registration is sent only when every check passes, and that guarantees `part` is
            // non-null for the `part!!` below.
            R.id.btnSignUp -> if (checkRegisterValidations()) callRegisterService()

            R.id.tvPrivacyPolicy -> CMSActivity.open(currActivity, 3)
            R.id.tvTerms -> CMSActivity.open(currActivity, 2)
            R.id.llNationality -> setCountry(countriesList)
            R.id.llUploadIDPhoto -> selectImage()
            R.id.tvEng -> {
                if (AppSession.getLocale() == "ar")
                    languageChangeDialog("en")
            }
            R.id.tvAR -> {
                if (AppSession.getLocale() == "en")
                    languageChangeDialog("ar")
            }
        }
    }


    private fun callRegisterService() {
        // Fields are passed in the order `signUpUser` declares them. The password comes from the
        // confirm field, which validation has already matched against the password field.
        val call = APIClient.getClient().signUpUser(
            etName.text.toString(),
            etEmail.text.toString(),
            dialCode.toString(),
            etMobile.text.toString(),
            etRePassword.text.toString(),
            etNationalID.text.toString(),
            fcmID,
            AppSession.getDeviceId(),
            AppSession.getDeviceType(), part!!
        )
        // On success, the server's `data` object supplies the user id (a string parsed to Int),
        // dial code and mobile for the OTP screen, together with the locally chosen `countryId`
        // and the flag `true`.
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    val msg = jsonObject.getString("message")
                    val jsonObjectData = jsonObject.getJSONObject("data")
                    if (jsonObjectData != null) {
                        // Registered; continue with OTP verification
                        OTPActivity.open(
                            currActivity,
                            jsonObjectData.getString("id").toInt(),
                            jsonObjectData.getString("dial_code"),
                            jsonObjectData.getString("mobile"),
                            countryId, true
                        )


                        // The server message is shown after OTPActivity is launched, so the toast
                        // appears over the OTP screen.
                        AppUtils.showToast(currActivity, msg, false)
                    } else {
                        AppUtils.showToast(currActivity, jsonObject.getString("message"), false)

                    }
                }

            }

        })

    }

    /**
     * Every check runs in turn with no early return, so each error label is shown or hidden on one
     * tap. Only the name check sets `isValid` to true, and every later check can only set it to
     * false. For example, an empty mobile and an unticked terms box leave the name, ID and other
     * labels hidden, show the mobile error and the terms toast, and return false.
     */
    private fun checkRegisterValidations(): Boolean {
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val rePassword = etRePassword.text.toString().trim()
        val refCode = etReferalCode.text.toString().trim()
        val mobile = etMobile.text.toString().trim()
        val name = etName.text.toString().trim()
        val nationalID = etNationalID.text.toString().trim()

        var isValid: Boolean
        when {
            RegExp.chkEmpty(name) -> {
                tvNameError.visibility = View.VISIBLE
                tvNameError.text = getString(R.string.fullNameError)
                isValid = false
            }
            else -> {
                tvNameError.visibility = View.GONE
                isValid = true
            }
        }
        when {
            RegExp.chkEmpty(nationalID) -> {
                tvNationalIDError.visibility = View.VISIBLE
                tvNationalIDError.text = getString(R.string.nationalIdError)
                isValid = false
            }
            else -> tvNationalIDError.visibility = View.GONE
        }
        when {
            RegExp.chkEmpty(mobile) -> {
                tvMobileError.visibility = View.VISIBLE
                tvMobileError.text = getString(R.string.mobileError)
                isValid = false
            }
            !RegExp.isValidPhone(mobile) -> {
                tvMobileError.visibility = View.VISIBLE
                tvMobileError.text = getString(R.string.mobile_invalid)
                isValid = false
            }
            else -> tvMobileError.visibility = View.GONE
        }
        when {
            RegExp.chkEmpty(email) -> {
                tvEmailError.visibility = View.VISIBLE
                tvEmailError.text = getString(R.string.emailError)
                isValid = false
            }
            !RegExp.isValidEmail(email) -> {
                tvEmailError.visibility = View.VISIBLE
                tvEmailError.text = getString(R.string.email_invalid)
                isValid = false
            }
            else -> tvEmailError.visibility = View.GONE
        }
        when {
            RegExp.chkEmpty(password) -> {
                tvPasswordError.visibility = View.VISIBLE
                tvPasswordError.text = getString(R.string.passwordError)
                isValid = false
            }
            !RegExp.isValidPASSWORD(password) -> {
                tvPasswordError.visibility = View.VISIBLE
                tvPasswordError.text = getString(R.string.password_invalid)
                isValid = false
            }
            else -> tvPasswordError.visibility = View.GONE
        }
        when {
            RegExp.chkEmpty(rePassword) -> {
                tvRePasswordError.text = getString(R.string.confirm_pass_error)
                tvRePasswordError.visibility = View.VISIBLE
                isValid = false
            }
            // The comparison uses trimmed values, so "abc " and "abc" count as a match.
            password != rePassword -> {

                tvRePasswordError.text = getString(R.string.password_match_error)
                tvRePasswordError.visibility = View.VISIBLE
                isValid = false
            }
            else -> tvRePasswordError.visibility = View.GONE
        }
        // A photo counts as supplied only after a crop has completed in `onActivityResult`, not
        // when an image is merely picked.
        if (part == null) {
            tvPhotoError.visibility = View.VISIBLE
            tvPhotoError.text = getString(R.string.id_photo_reqired)
            isValid = false
        } else {
            tvPhotoError.visibility = View.GONE
        }
        if (!cbAcceptTerms.isChecked) {
            AppUtils.showToast(currActivity, getString(R.string.text_termsConditionError), true)
            isValid = false
        }

        return isValid
    }

    /**
     * Updates both the visible dial-code and flag views and the `dialCode`/`countryId` fields that
     * registration and OTP use. It also closes the country dialog if that dialog is showing.
     */
    fun selectCountry(country: Country) {
        this.country = country
        if (dialog != null) {
            if (dialog!!.isShowing)
                dialog?.dismiss()
        }
        (findViewById<TextView>(R.id.tvDialCode)).text =
            "+" + country.dialCode.toString()
        val imageUrl = WebConstant.country_Flag_Path + country.flag
        AppUtils.loadImageCrop(
            imageUrl,
            findViewById(R.id.ivFlag),
            R.drawable.country_placeholder,
            60,
            100
        )
        dialCode = country.dialCode
        countryId = country.id
    }

    /**
     * Selects every country whose dialCode is 966, one after another, so when several match the
     * last one stays selected. If none match, nothing is selected and `dialCode` stays 0.
     */
    private fun setCountries() {
        val countrylist = ArrayList<Country>()
        for (country in countriesList) {
            if (country.dialCode == 966) {
                countrylist.add(country)
            }
        }
        countrylist.forEach {

            this@RegisterActivity.selectCountry(it)
        }

    }


    /**
     * The dialog is kept in the `dialog` field so that `selectCountry` can dismiss it once a
     * choice is made.
     */
    private fun setCountry(countrylist: ArrayList<Country>) {
        var filter = ""
        val builder = AlertDialog.Builder(currActivity)
        val inflater = layoutInflater
        val dialog_layout = inflater.inflate(R.layout.dialog_select_country, null, false)
        builder.setView(dialog_layout)
        dialog = builder.create()
        dialog?.show()
        val rvCountries = dialog_layout.findViewById<RecyclerView>(R.id.rvDialog)
        rvCountries.layoutManager = LinearLayoutManager(currActivity)
        val countryAdapter =
            CountryAdapter(
                currActivity,
                null,
                countrylist
            )
        rvCountries.adapter = countryAdapter

        dialog_layout.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object :
            TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The trimmed search text is stored here and applied to the adapter in
                // `afterTextChanged`, so each edit filters once.
                val searchString = s.trim().toString()

                filter = searchString

            }

            override fun afterTextChanged(s: Editable) {
                countryAdapter.filter(filter)
            }
        })
        // The window is made full-screen with a transparent background, so the inflated layout
        // decides how the dialog looks.
        val window: Window = dialog?.getWindow()!!;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    // language change

    private fun languageChangeDialog(langCode: String) {
        AppPreferences.getInstance(currActivity)
            .saveInPreference("language", langCode)
        AppSession.setLocale(langCode)
        selectedLang(AppSession.getLocale())
        startActivity(Intent(currActivity, RegisterActivity::class.java))
        finish()
    }

    /**
     * Any value other than "en" gets the Arabic styling and `setLocaleEnglish(false)`. The
     * selected language gets the filled background with white text, and the other gets the border
     * background with accent text.
     */
    private fun selectedLang(lang: String) {
        if (lang == "en") {
            AppSession.setLocaleEnglish(true)
            tvEng.setBackgroundResource(R.drawable.selected_language_bg)
            tvAR.setBackgroundResource(R.drawable.circle_border_bg)
            tvEng.setTextColor(resources.getColor(R.color.colorWhite))
            tvAR.setTextColor(resources.getColor(R.color.colorAccent))
        } else {
            AppSession.setLocaleEnglish(false)
            tvAR.setBackgroundResource(R.drawable.selected_language_bg)
            tvEng.setBackgroundResource(R.drawable.circle_border_bg)
            tvEng.setTextColor(resources.getColor(R.color.colorAccent))
            tvAR.setTextColor(resources.getColor(R.color.colorWhite))
        }
    }
    //select Image For upload =========================================

    private fun selectImage() {
        // If the permission check returns false, nothing opens here. `onRequestPermissionsResult`
        // reopens this picker once both permissions come back granted.
        if (PermissionUtility.checkCameraPermission(currActivity)) {
            val builder =
                AlertDialog.Builder(currActivity)
            val sourceOptions =
                ArrayAdapter<String>(
                    currActivity,
                    android.R.layout.simple_spinner_dropdown_item
                )
            sourceOptions.add(getString(R.string.camera))
            sourceOptions.add(getString(R.string.gallery))
            // `which` follows the order the items were added: 0 is camera, and any other index is
            // gallery.
            builder.setAdapter(sourceOptions) { dialog, which ->
                if (which == 0) {
                    takePicture()
                } else {
                    galleryIntent()
                }
                dialog.dismiss()
            }
            builder.show()

        }

    }

    /**
     * Builds a timestamped JPEG path in an app-named folder under the public Pictures directory.
     * It returns null only when that folder is missing and cannot be created.
     */
    private fun getOutputMediaFile(): File? {
        val mediaStorageDir =
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.app_name)
            )


        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null
            }
        }
        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
    }


    private fun takePicture() {
        try {
            var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            var destination = getOutputMediaFile()
            // A null destination makes this or the FileProvider call throw. The catch below prints
            // the error and no camera is opened.
            uri = Uri.fromFile(destination)
            // From Android N on, a content URI from the FileProvider with authority
            // `<packageName>.provider` is passed. Older versions pass the plain file URI.
            uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val finalPath =
                    FileProvider.getUriForFile(
                        currActivity, currActivity.applicationContext.packageName + ".provider",
                        destination!!
                    )
                finalPath
            } else {
                Uri.fromFile(destination)
            }
            takePictureIntent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                uri
            )
            // The second assignment ORs the write grant onto the read grant, so the camera app can
            // both read and write the output URI.
            takePictureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            takePictureIntent.flags = takePictureIntent.flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            startActivityForResult(takePictureIntent, REQUEST_CAMERA)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun galleryIntent() {
        try {
            val galleryClickIntent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryClickIntent, RESULT_LOAD)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera and gallery results both lead to the crop screen. Only the crop result builds the
        // upload part. The gallery result carries its URI in `data`, while the camera result
        // relies on the `uri` field set in `takePicture`.
        if (requestCode == RESULT_LOAD) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val selectedImage = data.data
                CropImage.activity(selectedImage!!)
                    .setInitialCropWindowPaddingRatio(0f)
                    .start(currActivity)
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                CropImage.activity(uri)
                    .setInitialCropWindowPaddingRatio(0f)
                    .start(currActivity)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                // The cropped image's URI path is used as a local file path for the upload body.
                file = File(resultUri.path)
                file?.let {
                    val fileToUpload = RequestBody.create(MediaType.parse("image/*"), it)
                    // The form field name "national_id_image" is what `signUpUser` sends the photo
                    // under. Replacing `part` here means only the most recent crop is uploaded.
                    part = MultipartBody.Part.createFormData(
                        "national_id_image",
                        it.name, fileToUpload
                    )
                    // The preview is resized to 120×120 and shows the profile placeholder while
                    // loading.
                    Picasso.get().load(it).resize(120, 120).placeholder(R.drawable.profile)
                        .into(findViewById<ImageView>(R.id.ivIdPhoto));
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The `size > 1` check keeps an empty or partial result array from being indexed, which
        // can happen when the request is interrupted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Two permissions are asked for; the picker reopens only when both came back granted.
            PermissionUtility.REQUEST_CAMERA_PERMISSION -> if (grantResults.size > 1 && grantResults[0] != PackageManager.PERMISSION_DENIED && grantResults[1] != PackageManager.PERMISSION_DENIED) selectImage()
        }
    }
}
