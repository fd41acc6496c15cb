/*
 * Shows an image from a URL in a full-screen popup. Constructing the object does all the work: it
 * inflates the popup layout, wires the close button, starts an asynchronous Picasso load with a
 * placeholder, and shows the popup centred over the given root view.
 */
package com.weldatia.PhotoViewer

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar

import com.weldatia.R
import com.weldatia.utils.MyApplication
import com.squareup.picasso.Picasso

/**
 * The content is inflated through MyApplication.appContext with no parent view, and MATCH_PARENT
 * in both dimensions makes the window fill the screen.
 */
class PhotoFullPopupWindow(rootView: View, imageUrl: String) : PopupWindow((MyApplication.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.popup_photo_full, null), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) {
    private var imageView: TouchImageView
    private val view: View
    internal var parent: ViewGroup
    private var loading: ProgressBar

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = 5.0f
        }
        view = contentView
        val buttonClosePopup = view.findViewById<ImageButton>(R.id.button_close_popup)
        isOutsideTouchable = true
        isFocusable = true
        imageView = view.findViewById(R.id.image)
        loading = view.findViewById(R.id.loading)
        // The cast throws if the image view's parent is not a ViewGroup, so the layout must keep
        // the image inside one.
        parent = imageView.parent as ViewGroup
        buttonClosePopup.setOnClickListener { dismiss() }
        Picasso.get()
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .into(imageView)
        // This runs last in init, so the popup is on screen when the constructor returns, possibly
        // before the image has loaded; rootView only supplies the window to attach to.
        showAtLocation(rootView, Gravity.CENTER, 0, 0)
    }
}
