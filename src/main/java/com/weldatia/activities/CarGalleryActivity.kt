/*
 * Full-screen image pager that shows the image list passed through open in a ViewPager backed by
 * SlidingImage_Adapter. onCreate must call getExtra before initAdapter, because the adapter is
 * built from the list that getExtra reads. The close button finishes the activity.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.weldatia.R
import com.weldatia.adapter.SlidingImage_Adapter
import com.weldatia.utils.AppSession
import kotlinx.android.synthetic.main.activity_car_gallery.*

class CarGalleryActivity : LocalizeActivity(), View.OnClickListener
{
    private var currActivity: Activity = this

    private var arrBanner: ArrayList<String>? = null
    private var banner: String? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_gallery)
        setListener()
        getExtra()
        initAdapter()
    }

    companion object
    {
        // arrBanner is required later, because initAdapter dereferences it with !! and a missing
        // extra would throw there.
        fun open(currActivity: Activity, banner: String, arrBanner: ArrayList<String>) {
            val intent = Intent(currActivity, CarGalleryActivity::class.java)
            intent.putExtra("banner", banner)
            intent.putStringArrayListExtra("arrBanner", arrBanner)
            currActivity.startActivity(intent)
        }
    }

    private fun setListener() {
        ib_close.setOnClickListener(this)
    }

    private fun getExtra()
    {
        if (intent != null)
        {
            banner = intent.getStringExtra("banner")
            arrBanner = intent.getStringArrayListExtra("arrBanner")
        }
    }

    private fun initAdapter()
    {
        if (AppSession.locale=="ar")
        {
            // right-to-left: images in reverse order, starting on the last page
            val arrImageList = ArrayList<String>()
            // Example: [a, b, c] becomes [c, b, a]; the current item set below is index 2, which
            // holds a, so the first image still opens first and the later images lie to its left.
            for (i in arrBanner!!.size-1 downTo 0)
            {
                arrImageList.add(arrBanner!![i])
            }
            viewPager.adapter = SlidingImage_Adapter(currActivity, arrImageList)
            viewPager.setCurrentItem((arrBanner!!.size)-1, true)

        }

        else
        {
            viewPager.adapter = SlidingImage_Adapter(currActivity, arrBanner!!)
            // Left-to-right locales use the list as given and open on its first page.
            viewPager.setCurrentItem(0, true)
        }



    }

    override fun onClick(view: View?)
    {
        when (view?.id)
        {
            R.id.ib_close -> finish()
        }
    }

}
