/*
 * Shows a paged, pull-to-refresh list of vehicles narrowed by eight string filters, and marks the
 * user's favorites in it. The filters come first from the fragment arguments built by create, and
 * later from the filter screen's result. Either source overwrites the fields and calls
 * callVehicleListService, which fetches the current page into vehicleList and updates the adapter.
 * The scroll listener and onRefresh change page and isProgressShow before calling the service, and
 * isLoading and totalCount decide whether another page may be requested.
 */
package com.weldatia.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.activities.FilterActivity
import com.weldatia.adapter.VechileAdapter
import com.weldatia.model.Vehicle
import com.weldatia.utils.LoadMoreScrollListener
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * Serves as its own refresh and click listener, and passes itself to the API client and the
 * adapter.
 */
class HomeFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    private lateinit var vechileAdapter: VechileAdapter
    private lateinit var currContext: Context
    /**
     * Checked before requesting another page, and cleared after every non-null response.
     */
    private var isLoading = false
    /**
     * Handed to the adapter in setRecyclerView, and afterwards only changed in place with clear
     * and addAll, never reassigned.
     */
    private var vehicleList = ArrayList<Vehicle>()
    /**
     * Page number sent with each request, starting at 1. A response for page 1 replaces the list,
     * and later pages append to it.
     */
    private var page = 1
    /**
     * Passed to getResponse and starts true. onRefresh and onLoadMore set it false, and nothing
     * here sets it back.
     */
    private var isProgressShow = true
    private var cityID = ""
    private var brandID = ""
    private var categoryID = ""
    private var fuelTypeID = ""
    private var pickTypeID = ""
    private var engineTypeID = ""
    private var price = ""
    private var ratingValue = ""
    /**
     * Read from "total" in each response. Paging stops once vehicleList.size reaches it.
     */
    private var totalCount = 0

    companion object {
        /**
         * Stores each filter under a key of the same name. getExtra reads them back by those exact
         * keys, so a key must be renamed in both places.
         */
        fun create(cityID: String,
                   brandID: String,
                   categoryID: String,
                   fuelTypeID: String,
                   pickTypeID: String,
                   engineTypeID: String,
                   price: String,
                   ratingValue: String
        ): HomeFragment {
            val homeFragment = HomeFragment()

            val bundle = Bundle()
            bundle.putString("cityID", cityID)
            bundle.putString("brandID", brandID)
            bundle.putString("categoryID", categoryID)
            bundle.putString("fuelTypeID", fuelTypeID)
            bundle.putString("pickTypeID", pickTypeID)
            bundle.putString("engineTypeID", engineTypeID)
            bundle.putString("price", price)
            bundle.putString("ratingValue", ratingValue)
            homeFragment.arguments = bundle
            return homeFragment
        }
    }


    /**
     * setRecyclerView must run before getExtra, because getExtra can start the request whose
     * callback uses the lateinit vechileAdapter. The !! assertions throw if the fragment is not
     * attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_fragment_home, container, false)
        this.currActivity = activity!!
        this.currContext = context!!

        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)

        setRecyclerView()
        setListener()
        getExtra()
        return rootView
    }


    /**
     * Without arguments no request is made, and the list stays empty until a filter result
     * arrives.
     */
    private fun getExtra() {
        if (arguments != null) {
            cityID = arguments!!.getString("cityID").toString()
            brandID = arguments!!.getString("brandID").toString()
            categoryID = arguments!!.getString("categoryID").toString()
            fuelTypeID = arguments!!.getString("fuelTypeID").toString()
            pickTypeID = arguments!!.getString("pickTypeID").toString()
            engineTypeID = arguments!!.getString("engineTypeID").toString()
            price = arguments!!.getString("price").toString()
            ratingValue = arguments!!.getString("ratingValue").toString()
            callVehicleListService()
        }
    }


    /**
     * Empties the list and notifies the adapter first so stale rows vanish, then reloads page 1
     * without the progress dialog, since the swipe indicator is already showing.
     */
    override fun onRefresh() {
        vehicleList.clear()
        vechileAdapter.notifyDataSetChanged()
        page = 1
        isProgressShow = false
        callVehicleListService()
    }

    private fun setListener() {
        rootView.findViewById<TextView>(R.id.btnDownloadApp).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.btnFilter).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnDownloadApp -> {
                try {
                    // Tries the store app's market: URI first. If no activity handles it, the
                    // catch opens the same listing over https.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.eviridevendor")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.eviridevendor")))

                }
            }
            R.id.btnFilter -> {
                // Hands all eight current filters to the filter screen so it can open with the
                // present choices.
                FilterActivity.open(currActivity, cityID, brandID, categoryID, price, ratingValue, pickTypeID, fuelTypeID, engineTypeID)
            }
        }
    }

    private fun callVehicleListService() {
        // Builds the request from the current filter fields and page, so callers must set those
        // before calling.
        val retrofitCall = APIClient.getClient().vechileListing(ApiUtils.getVechileListing(cityID, brandID, categoryID, "", ratingValue, price, pickTypeID, fuelTypeID, engineTypeID, page))
        APIClient.getResponse(retrofitCall, currActivity, this, isProgressShow, object : RetrofitResponse {
            override fun onResponse(result: String?) {
                // A null result leaves every view and flag unchanged.
                if (result != null) {
                    // Page 1 responses come from the first load, a refresh or a new filter, so the
                    // swipe indicator is stopped. Later pages hide the load_more footer instead.
                    if (page == 1) {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    } else {
                        rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    }

                    isLoading = false
                    val jsonObject = JSONObject(result)
                    val dataObj = jsonObject.optJSONObject("data")
                    // Expects the shape
                    // {"data":{"vehicles":{"data":[...],"total":"..."},"favorites":[...]}}.
                    // getJSONObject throws if "vehicles" is absent.
                    val vehicleObject = dataObj.getJSONObject("vehicles")
                    val jsonArray = vehicleObject.optJSONArray("data")
                    // total arrives as text and is converted, so "42" becomes 42.
                    totalCount = vehicleObject.optString("total").toInt()
                    // New items hide the empty view. The empty state appears only when a response
                    // brings nothing and the list is already empty. An empty later page keeps the
                    // existing rows and hides it.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        val listType = object : TypeToken<ArrayList<Vehicle>>() {}.type

                        if (page == 1) vehicleList.clear()
                        vehicleList.addAll(Gson().fromJson(jsonArray.toString(), listType))

                        rootView.findViewById<RecyclerView>(R.id.recycler).scrollToPosition(vehicleList.size)
                        rootView.findViewById<RecyclerView>(R.id.recycler).setItemViewCacheSize(vehicleList.size)
                        vechileAdapter.notifyDataSetChanged()
                        rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                    } else if (vehicleList.size == 0) {

                        rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                        rootView.findViewById<ImageView>(R.id.ivDataNotFound).setImageResource(R.drawable.car_placeholder)
                        rootView.findViewById<TextView>(R.id.tv_empty).text = currActivity.getString(R.string.data_not_found)
                        rootView.findViewById<TextView>(R.id.tv_empty).setTextColor(ContextCompat.getColor(currActivity, R.color.colorTextHint))

                    } else {
                        rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                    }

                    // favorites holds vehicle ids as strings. A vehicle whose id, turned into a
                    // string, equals any entry gets isFav = 1. For example, ["7"] marks the
                    // vehicle with id 7. The inner loop stops at the first match.
                    val favArray = dataObj.getJSONArray("favorites")
                    val favType = object : TypeToken<ArrayList<String>>() {}.type
                    val fav = Gson().fromJson<ArrayList<String>>(favArray.toString(), favType)
                    if (fav != null && fav.size != 0) {
                        if (vehicleList.size != 0) {
                            for (vehicloe in vehicleList) {
                                for (f in fav.indices) {
                                    if (fav[f].equals(vehicloe.id.toString())) {
                                        vehicloe.isFav = 1
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Runs from onCreateView and again after a filter result, so it builds a fresh adapter and
     * layout manager each time. It removes old scroll listeners before adding one, so a repeat
     * call does not trigger page loads twice.
     */
    private fun setRecyclerView() {
        val mLayout = LinearLayoutManager(currActivity)
        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager = mLayout
        vechileAdapter = VechileAdapter(currActivity, vehicleList, false, this)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = vechileAdapter
        rootView.findViewById<RecyclerView>(R.id.recycler).isNestedScrollingEnabled = false
        rootView.findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        vechileAdapter.notifyDataSetChanged()
        rootView.findViewById<RecyclerView>(R.id.recycler).clearOnScrollListeners()
        rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : LoadMoreScrollListener(mLayout) {
            override fun onLoadMore(current_page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Loads another page only when none is pending and fewer items are shown than
                // totalCount. For example, 20 items shown with totalCount 30 moves page from 2 to
                // 3.
                if (!isLoading && vehicleList.size < totalCount) {
                    page += 1
                    isProgressShow = false
                    callVehicleListService()
                }
            }
        })
    }

    /**
     * Accepts only request code 1234 with RESULT_OK. It replaces every filter, resets paging,
     * rebuilds the list views and fetches page 1 with the new criteria.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                cityID = data.getStringExtra("cityID")
                brandID = data.getStringExtra("brandID")
                categoryID = data.getStringExtra("categoryID")
                fuelTypeID = data.getStringExtra("fuelTypeID")
                pickTypeID = data.getStringExtra("pickTypeID")
                engineTypeID = data.getStringExtra("engineTypeID")
                price = data.getStringExtra("price")
                ratingValue = data.getStringExtra("ratingValue")
                page = 1
                vehicleList.clear()
                setRecyclerView()
                callVehicleListService()
            }
        }
    }
}
