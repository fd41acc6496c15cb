package com.weldatia.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View

import com.weldatia.R
import com.weldatia.utils.GPSTracker
import com.weldatia.utils.GeoCodingLocation
import com.weldatia.utils.PermissionUtility
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.activity_maps.*

class MapsActivity : LocalizeActivity(), OnMapReadyCallback, GoogleMap.OnCameraIdleListener, View.OnClickListener {

    // Set in onMapReady; onCameraIdle reads it and is only registered after that assignment.
    private lateinit var mMap: GoogleMap
    private var currActivity: Activity = this
    private var currContext: Context = this

    private var latitude = 0.0
    private var longitude = 0.0
    private var address = ""
    // Permission
    private var mLocationPermissionGranted = false
    private lateinit var gps: GPSTracker

    companion object {
        /**
         * The caller gets RESULT_OK with "address", "latitude" and "longitude" extras only through
         * btnConfirmAdd.
         */
        fun open(currActivity: Activity, requestCode: Int) {
            val intent = Intent(currActivity, MapsActivity::class.java)
            currActivity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        setListener()
    }

    private fun setListener() {
        ivBack.setOnClickListener(this)
        btnConfirmAdd.setOnClickListener(this)
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * With the location permission granted, the camera is moved to the current GPS position
     * and its address is shown; otherwise the permission is checked again.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The flag is refreshed in onStart. When it is false, nothing on the map is set up here
        // and only the flag is re-read.
        if (mLocationPermissionGranted) {
            updateLocationUI()
            gps = GPSTracker(currActivity)

            //set camera idle listener
            mMap.setOnCameraIdleListener(this)

            // check if GPS enabled
            if (gps.canGetLocation()) {
                latitude = gps.latitude
                longitude = gps.longitude
                // A coordinate of exactly 0.0 counts as no fix, so points on the equator or prime
                // meridian are skipped too.
                if (latitude != 0.0 && longitude != 0.0) {
                    val currLatLng = LatLng(latitude, longitude)
                    address = GeoCodingLocation.getAddressFromLatLong(currContext, latitude, longitude)
                    etCurrentLocation.setText(address)
                    // Move the camera to the current location
                    mMap.clear()
                    // Zoom 17 is street level. This move also ends in onCameraIdle, which geocodes
                    // the same centre again.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLatLng, 17f))
                }
            }
        } else {
            mLocationPermissionGranted = PermissionUtility.checkLocationPermission(currActivity)
        }
    }

    /**
     * Enables or disables the my-location controls according to the location permission.
     */
    private fun updateLocationUI() {
        try {
            if (mLocationPermissionGranted) {
                mMap.isMyLocationEnabled = true
                mMap.uiSettings.isMyLocationButtonEnabled = true
                mMap.uiSettings.isZoomControlsEnabled = true
            } else {
                mMap.isMyLocationEnabled = false
                mMap.uiSettings.isMyLocationButtonEnabled = false
                mLocationPermissionGranted =
                    PermissionUtility.checkLocationPermission(currContext)
            }
        } catch (e: SecurityException) {
            // Thrown by isMyLocationEnabled when the permission is missing at call time; the
            // controls are left unchanged.
            Log.e("Exception: %s", e.message)
        }
    }

    // latitude and longitude follow the map centre after every pan, and they are what confirm
    // returns.
    override fun onCameraIdle() {
        val cameraPosition: LatLng = mMap.cameraPosition.target
        latitude = cameraPosition.latitude
        longitude = cameraPosition.longitude
        if (latitude != 0.0 && longitude != 0.0) {
            address = GeoCodingLocation.getAddressFromLatLong(currContext, latitude, longitude)
            // An empty geocoding result clears the old text, which named another place.
            if (address.isNotEmpty()) {
                etCurrentLocation.setText(address)
            } else {
                etCurrentLocation.setText("")
            }
        }
    }

    // A permission granted from the dialog sets up the map that was left bare in onMapReady.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionUtility.REQUEST_LOCATION_PERMISSION && grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_DENIED && ::mMap.isInitialized) {
            mLocationPermissionGranted = true
            onMapReady(mMap)
        }
    }

    override fun onStart() {
        // Re-read on every start so that a permission granted while away is picked up.
        mLocationPermissionGranted = PermissionUtility.checkLocationPermission(currContext)
        super.onStart()
    }

    // Finishing without setResult gives the caller RESULT_CANCELED.
    override fun onBackPressed() {
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> onBackPressed()

            R.id.btnConfirmAdd -> {
                val output = Intent()
                // The field's current text is returned, not the `address` field.
                output.putExtra("address", etCurrentLocation.text.toString())
                output.putExtra("latitude", latitude)
                output.putExtra("longitude", longitude)
                currActivity.setResult(RESULT_OK, output)
                currActivity.finish()
            }
        }
    }
}
