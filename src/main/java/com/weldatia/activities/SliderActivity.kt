/*
 * Shows the onboarding slides in a ViewPager, one SliderFragment per Slider, taken from the list
 * cached in AppPreferences. When that cache is null or empty, it asks the server for the list,
 * caches it and builds the pager again once the response arrives. The Back and Next buttons step
 * through the pages, and Back is hidden on the first page. Next on the last page stores FIRST_TIME
 * as "1" and opens LoginActivity; SplashActivity reads that value to skip these slides on later
 * launches.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.viewpager.widget.ViewPager
import apps.wm.imoneh.webapi.RetrofitResponse
import com.weldatia.R
import com.weldatia.adapter.ViewPagerAdapter
import com.weldatia.fragments.SliderFragment
import com.weldatia.model.Slider
import com.weldatia.utils.AppPreferences
import com.weldatia.webapi.APIClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_welcome.*
import org.json.JSONObject

class SliderActivity : LocalizeActivity(), View.OnClickListener {
    /**
     * Set from onPageScrolled while the pager moves, and compared with lastPosition to decide
     * whether Next advances or finishes onboarding.
     */
    private var currPosition: Int = 0

    /**
     * Index of the final page, count minus one; with no slides it is -1, so Next cannot reach the
     * login branch until slides are loaded.
     */
    private var lastPosition: Int = 0
    private var currActivity: Activity = this
    private var currContext: Context = this
    /**
     * The slides being shown: replaced by the cached list or cleared and refilled by the server
     * response.
     */
    private var arrSlider=ArrayList<Slider>()
    private lateinit var adapter : ViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left)

        setContentView(R.layout.activity_welcome)

        setupViewpager()

        setListener()

    }

    private fun setupViewpager() {
        // A new adapter is made on each call, so when the network response calls this again the
        // pages are rebuilt from scratch rather than appended.
        adapter = ViewPagerAdapter(supportFragmentManager)

        // The cache is used only when it is both non-null and non-empty. The fetch is
        // asynchronous, so the loop below runs at once on the current arrSlider, possibly empty,
        // and the response later calls this method again.
        if(AppPreferences.getInstance(currContext).sliderList!=null) {
            val sliderList = AppPreferences.getInstance(currContext).sliderList
            if(sliderList!=null && sliderList.isNotEmpty()) {
                arrSlider = sliderList
            }else{
                callSplashListService()
            }
         }else{
            callSplashListService()
        }

        for(slider in arrSlider){
            // Each page gets an empty title.
            adapter.addFragment(SliderFragment.create(slider), "")
        }

        vpSlider.adapter= adapter

        vpSlider.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // onPageScrolled fires repeatedly during a drag or settle, giving the page at the left
            // edge, so the Back button's visibility follows the scroll: hidden only while that
            // page is the first.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                currPosition = position

                if (currPosition == 0){
                    btnBack.visibility = View.GONE
                }else{
                    btnBack.visibility = View.VISIBLE
                }
            }

            override fun onPageSelected(position: Int) {

            }
        })

        // For example, three slides give lastPosition 2.
        lastPosition = adapter.getCount()-1
    }

    private fun setListener() {
        btnBack.setOnClickListener(this)
        btnNext.setOnClickListener(this)
    }
    /**
     * On a non-null response the slides are read from data.list, written over arrSlider, saved to
     * the cache, and the pager is rebuilt from them.
     */
    private fun callSplashListService() {
        val call = APIClient.getClient().getSplashList()
        APIClient.getResponse(call, currActivity, null,true, object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    arrSlider.clear()
                    // The slides are nested under "data" as "list", as SplashActivity reads them.
                    val tempList = Gson().fromJson<ArrayList<Slider>>(jsonObject.getJSONObject("data").getJSONArray("list").toString(), object :
                        TypeToken<ArrayList<Slider>>() {

                    }.type)
                    arrSlider.addAll(tempList)
                    AppPreferences.getInstance(currActivity).saveSliderList(arrSlider)
                    setupViewpager()
                }
            }
        })
    }
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btnBack -> {
                // With no slides Back does nothing; otherwise it steps back one page, and
                // ViewPager clamps a request below zero to the first page.
                if (arrSlider.size > 0) {
                    vpSlider.setCurrentItem(vpSlider.getCurrentItem()-1)
                }
            }
            // On the last page Next records onboarding as done, so a later splash routes straight
            // to login, then opens LoginActivity; on any other page it advances one page.
            R.id.btnNext -> if(currPosition==lastPosition){
                AppPreferences.getInstance(currContext).saveInPreference("FIRST_TIME", "1")
                LoginActivity.open(currActivity)
            }else{
                vpSlider.setCurrentItem(vpSlider.getCurrentItem()+1)
            }
        }
    }
    companion object {
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, SliderActivity::class.java)
            // CLEAR_TOP removes any activities above an existing SliderActivity in the task;
            // NEW_TASK lets the start run in a new task when needed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            currActivity.startActivity(intent)

        }
    }
}
