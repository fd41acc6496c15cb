package com.weldatia.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Each check answers true when the permissions are already granted. Otherwise it asks for them
 * and answers false; the answer comes back to onRequestPermissionsResult under the request code
 * (103 for the camera pair, 102 for location).
 */
object PermissionUtility {

    const val REQUEST_CAMERA_PERMISSION = 103
    const val REQUEST_LOCATION_PERMISSION = 102

    /** The camera and, for the picture file and the gallery, storage (images from Android 13 on). */
    private fun cameraPermissions(): Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    private fun locationPermissions(): Array<String> = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private fun allGranted(context: Context, permissions: Array<String>): Boolean {
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun checkCameraPermission(activity: Activity): Boolean {
        val permissions = cameraPermissions()
        if (allGranted(activity, permissions)) {
            return true
        }
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CAMERA_PERMISSION)
        return false
    }

    /** Asks through the fragment, so the answer reaches the fragment's own callback. */
    fun checkCameraPermission(activity: Activity, from: Int, fragment: Fragment): Boolean {
        val permissions = cameraPermissions()
        if (allGranted(activity, permissions)) {
            return true
        }
        fragment.requestPermissions(permissions, REQUEST_CAMERA_PERMISSION)
        return false
    }

    fun checkLocationPermission(activity: Activity): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        ActivityCompat.requestPermissions(activity, locationPermissions(), REQUEST_LOCATION_PERMISSION)
        return false
    }

    /** Only looks: a plain context cannot ask. */
    fun checkLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }
}
