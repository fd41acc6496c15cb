/*
 * Shows the stored user's profile, fills in the country dial code and flag, and lets the user
 * replace the profile photo. setUpView runs from onCreateView: it reads the user from
 * AppPreferences and takes the country list from the cache, or fetches it when none is stored.
 * onStart reloads the stored user each time. A photo change runs through a permission check, the
 * camera/gallery picker, onActivityResult, CropImage and then updateProfileImage. That upload
 * writes the new image name back into the stored user.
 */
package com.weldatia.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.activities.EditProfileActivity
import com.weldatia.model.Country
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.PermissionUtility
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.WebConstant
import com.github.siyamed.shapeimageview.RoundedImageView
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

class ProfileFragment : Fragment(), View.OnClickListener {
    private var country: Country? = null
    /**
     * Assigned in setUpView and used by every later call, so onCreateView must run before anything
     * that reads it.
     */
    private lateinit var currActivity: Activity
    private lateinit var userData: User
    private var dialog: AlertDialog? = null
    /**
     * Set only by takePicture and read when the REQUEST_CAMERA result arrives, so the camera
     * branch depends on takePicture having run first.
     */
    private lateinit var uri: Uri
    private var file: File? = null
    /**
     * These codes and CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE are told apart by the when in
     * onActivityResult, so they must not share a value.
     */
    private var REQUEST_CAMERA = 433
    private var RESULT_LOAD = 423
    private var dialCode: Int = 0
    private lateinit var rootView: View
    /**
     * Holds either the cached list or the list parsed by callCountryListService.
     */
    private var countriesList = ArrayList<Country>()
    private var currContext: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false)
        setUpView()
        return rootView
    }


    override fun onStart() {
        super.onStart()
        // Reading the stored user again here makes details saved elsewhere, such as a new
        // profile_image from updateProfileImage, show when the fragment becomes visible again.
        userData = AppPreferences.getInstance(currActivity).userDetails!!
        setUserData()
    }

    private fun setUpView() {
        // Throws if the fragment is not attached to an activity.
        currActivity = activity!!
        userData = AppPreferences.getInstance(currActivity).userDetails!!
        setUserData()
        // Cache first: the network call is made only when no country list has been stored.
        if (AppPreferences.getInstance(currActivity).countryList != null) {
            countriesList = AppPreferences.getInstance(currActivity).countryList!!
            setCountries()
        } else {
            callCountryListService()
        }
        setListener()
    }


    private fun setCountries() {

        // Compares the user's dial code, converted with toInt(), against each country. When
        // several countries share a code, each is applied in turn and the last one wins. When none
        // matches, tvDialCode keeps the value written by setUserData.
        for (match in countriesList.filter { it.dialCode == userData.dialCode.toInt() }) {
            selectCountry(match)
        }
    }

    private fun selectCountry(
        country: Country
    ) {
        // For example, a dialCode of 44 is shown as "+44".
        rootView.findViewById<TextView>(R.id.tvDialCode).text =
            "+${country.dialCode}"
        val flag = WebConstant.country_Flag_Path + country.flag
        AppUtils.loadImageCrop(flag, rootView.findViewById(R.id.ivFlags), R.drawable.country_placeholder, 27, 40)
        // Stores the dial code of the last selected country.
        this.dialCode = country.dialCode
    }

    private fun setUserData() {
        userData.let {
            AppUtils.setText(rootView.findViewById(R.id.etName), it.name, "")
            AppUtils.setText(rootView.findViewById(R.id.etEmail), it.email, "")
            AppUtils.setText(rootView.findViewById(R.id.etMobile), it.mobile, "")
            AppUtils.setText(rootView.findViewById(R.id.tvDialCode), "+" + it.dialCode, "")
            AppUtils.setText(rootView.findViewById(R.id.etReferalCode), it.nationalId, "")

            // The image URL is the base path plus the stored file name; the second load does the
            // same for the national ID image.
            AppUtils.loadImageCrop(WebConstant.IMAGE_PATH_URL + it.profileImage, rootView.findViewById(R.id.ivUserProfile), R.drawable.profile, 512, 512)

            AppUtils.loadImageCrop(WebConstant.IMAGE_PATH_URL + it.national_id_image, rootView.findViewById(R.id.ivIdPhoto), R.drawable.id_placeholder, 512, 512)
        }
    }

    private fun setListener() {
        rootView.findViewById<TextView>(R.id.tvEdit).setOnClickListener(this)
        rootView.findViewById<RoundedImageView>(R.id.ivUserProfile).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.llChangeProfile).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Both the profile image and the change-photo row lead to the picker only when
        // checkCameraPermission returns true; otherwise this click opens nothing.
        when (v!!.id) {
            R.id.tvEdit -> EditProfileActivity.open(currActivity, userData, ProfileFragment())
            R.id.llChangeProfile -> {if (PermissionUtility.checkCameraPermission(currActivity, 1, this)) {
                                        choosePicker()} }
            R.id.ivUserProfile -> {if (PermissionUtility.checkCameraPermission(currActivity, 1, this)) {
                                        choosePicker()} }
        }
    }

    private fun choosePicker() {
        val builder = AlertDialog.Builder(currActivity)
        val pickerOptions = ArrayAdapter<String>(currActivity, android.R.layout.simple_spinner_dropdown_item)
        pickerOptions.add(getString(R.string.camera))
        pickerOptions.add(getString(R.string.gallery))
        // Index 0 is the camera and any other index is the gallery, matching the order in which
        // the two items were added.
        builder.setAdapter(pickerOptions, DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
            if (i == 0) {
                takePicture()
            } else {
                galleryIntent()
            }
            di.dismiss()
        })
        builder.show()

    }


    private fun takePicture() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val file = getOutputMediaFile()
            uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(
                currActivity, currActivity.applicationContext.packageName + ".provider", file!!
            ) else Uri.fromFile(file)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // The first assignment replaces any existing flags and the second ORs in write access,
            // so the camera app can both read and write the target URI.
            intent.flags = intent.flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            startActivityForResult(intent, REQUEST_CAMERA)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun galleryIntent() {
        try {
            val galleryIntent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryIntent, RESULT_LOAD)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Returns null when the Pictures subfolder named after the app cannot be created. The name has
     * a timestamp to the second, so two captures within the same second map to the same file.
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
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return File(
            mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg"
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RESULT_LOAD -> {

                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The gallery returns the picked image's Uri in data. A padding ratio of 0
                        // starts the crop window covering the whole image.
                        CropImage.activity(data.getData()!!)
                            .setInitialCropWindowPaddingRatio(0f)
                            .start(currActivity, this);
                    }

                }
            }
            REQUEST_CAMERA -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera writes to the uri passed as EXTRA_OUTPUT, so no data Intent is
                    // needed here.
                    CropImage.activity(uri)
                        .setInitialCropWindowPaddingRatio(0f)
                        .start(currActivity, this);
                }
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                //handle crop image response
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped output is a local file; its path becomes the File that is
                    // previewed and uploaded.
                    file = File(result.uri.path)
                    file?.let {
                        var fileReqBody = RequestBody.create(MediaType.parse("image/*"), it)
                        // Sent under the form field "profile_image" with the cropped file's own
                        // name.
                        var part =
                            MultipartBody.Part.createFormData("profile_image", it.getName(), fileReqBody);
                        rootView.findViewById<RoundedImageView>(R.id.ivUserProfile)
                            .setImageURI(Uri.fromFile(it))
                        // Picasso then loads the same file at 512 by 512 with a placeholder into
                        // the view that setImageURI just filled.
                        Picasso.get().load(it).resize(512,512).placeholder(R.drawable.profile).into(
                            rootView.findViewById<RoundedImageView>(R.id.ivUserProfile)
                        )
                        updateProfileImage(part)
                    }
                }
            }
        }
    }


    private fun updateProfileImage(part: MultipartBody.Part) {
        val call: Call<String> = APIClient.getClient().updateprofile_img(part)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    // Expects a "data" object holding "profile_image"; org.json throws if either
                    // key is missing.
                    val responseObj = JSONObject(response)
                    val userdata = responseObj.getJSONObject("data")

                    userdata?.let {
                        val profileImg = userdata.getString("profile_image")
                        // Updates a fresh copy of the stored user, not userData. The new image
                        // appears through the next onStart reload.
                        var userdetails = AppPreferences.getInstance(currActivity).userDetails!!
                        userdetails.profileImage = profileImg
                        AppPreferences.getInstance(currActivity).saveUserDetails(userdetails)
                    }
                }
            }
        })
    }

    private fun callCountryListService() {
        val call: Call<String> = APIClient.getClient().getCountryList()
        APIClient.getResponse(
            call, currActivity, this, false,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    response?.let {
                        val jsonObject = JSONObject(response)
                        // Clearing before addAll keeps a repeated response from duplicating
                        // entries.
                        countriesList.clear()
                        // The TypeToken keeps the generic ArrayList<Country> type so Gson can
                        // build Country objects from the "data" array.
                        val typeToken = object : TypeToken<ArrayList<Country>>() {}.type

                        val countries : List<Country> = Gson().fromJson(jsonObject.getJSONArray("data").toString(), typeToken)

                        countriesList.addAll(countries)
                        setCountries()
                        // Caching the list means later setUpView calls take the cached branch and
                        // skip this request.
                        AppPreferences.getInstance(currActivity).saveCountryList(countriesList)
                    }
                }
            })
    }

}
