package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.weldatia.R
import com.weldatia.webapi.WebConstant
import com.squareup.picasso.Picasso

/**
 * The gallery's pages: one whole picture each. Entries are image paths relative to
 * WebConstant.IMAGE_PATH_URL.
 */
class SlidingImage_Adapter(
    private val curr_activity: Activity,
    private val arrImages: ArrayList<String>
) : PagerAdapter() {

    override fun getCount(): Int {
        return arrImages.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(curr_activity).inflate(R.layout.row_sliding_image, container, false)
        Picasso.get().load(WebConstant.IMAGE_PATH_URL + arrImages[position])
            .placeholder(R.drawable.car_placeholder)
            .into(view.findViewById<ImageView>(R.id.ivSlidingImage))
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
