/*
 * Shows the signed-in user's favourite vehicles as a paged list with pull-to-refresh and
 * load-more. onCreateView starts the page-1 request and then builds the RecyclerView. The response
 * callback writes into vechileFavList, the same list the adapter holds, so every change to it is
 * followed by notifyDataSetChanged. page and totalCount drive paging, and onRefresh resets them to
 * start over. The empty-state views are shown when no rows remain, either from a response or
 * through checkSize.
 */
package com.weldatia.fragments

import android.app.Activity
import android.content.Context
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
import com.weldatia.adapter.VechileAdapter
import com.weldatia.model.Vehicle
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.LoadMoreScrollListener
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class FavouriteFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener{

    /**
     * Passed by reference to the adapter, so it is cleared and appended in place and never
     * replaced.
     */
    var vechileFavList: ArrayList<Vehicle> = ArrayList()

    lateinit var favAdapter: VechileAdapter
    lateinit var currContext: Context
    lateinit var currActivity: Activity
    private var isLoading: Boolean = false
    lateinit var rootView: View
    /**
     * Set from the server's "total" on each response; load-more stops once the list holds this
     * many items.
     */
    private var totalCount: Int = 0
    /**
     * One-based page number sent with each request.
     */
    private var page: Int = 1
    /**
     * Passed to APIClient.getResponse; starts true for the first load, and both refresh and
     * load-more set it false.
     */
    private var isProgressShow: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.layout_fragment, container, false)
        currActivity = activity!!
        currContext = context!!
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        callVehicleListService()
        setRecyclerView()
        return rootView
    }

    override fun onRefresh() {
        // Clearing and notifying right away removes stale rows while the new request runs.
        vechileFavList.clear()
        favAdapter.notifyDataSetChanged()
        // Going back to page 1 makes the response replace the list and stop the swipe spinner.
        page = 1
        isProgressShow = false
        callVehicleListService()
    }

    private fun setRecyclerView() {
        val layoutManager = LinearLayoutManager(currActivity)
        rootView.findViewById<RecyclerView>(R.id.recycler).setLayoutManager(layoutManager)
        // The response callback uses favAdapter, so this must run before the first response
        // arrives.
        favAdapter = VechileAdapter(currActivity, vechileFavList, true, this)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = favAdapter
        rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : LoadMoreScrollListener(layoutManager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // For example, with totalCount 25 and 20 items loaded, page 2 is requested; at 25
                // items no more requests are made.
                if (!isLoading && vechileFavList.size < totalCount ) {
                    page++
                    isProgressShow = false
                    callVehicleListService()
                }
            }
        })
    }

    private fun callVehicleListService() {
        // The !! needs stored user details and throws if none are saved.
        val callApi = APIClient.getClient().favVechileList(ApiUtils.getVehicleList(AppPreferences.getInstance(currActivity).getUserDetails()!!.id, page))
        APIClient.getResponse(callApi, currActivity, this, isProgressShow, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    // Page 1 comes from the first load or a refresh, so the swipe spinner stops;
                    // later pages hide the load_more row instead.
                    if (page == 1) {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setRefreshing(false)
                    }else {
                        rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    }
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    if (jsonObject != null){
                        val jsonObjectVehicle = jsonObject.getJSONObject("vehicles")
                        if (jsonObjectVehicle != null) {
                            // optInt gives 0 if "total" is missing, which turns load-more off.
                            totalCount = jsonObjectVehicle.optInt("total")
                            val jsonArray = jsonObjectVehicle.optJSONArray("data")
                            // An empty page leaves existing rows and the empty view unchanged and
                            // shows the empty view only when the list has no rows.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                val type = object : TypeToken<ArrayList<Vehicle?>?>() {}.type
                                // The first load reaches here without onRefresh having cleared the
                                // list, so page 1 clears it again before adding.
                                if (page == 1) {
                                    vechileFavList.clear() //clear old data
                                }
                                // The TypeToken keeps the generic list type so Gson builds Vehicle
                                // objects rather than plain maps.
                                vechileFavList.addAll(Gson().fromJson<ArrayList<Vehicle>>(jsonArray.toString(), type))
                                favAdapter.notifyDataSetChanged()
                                rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                            } else if (vechileFavList.size == 0) {
                                rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                rootView.findViewById<TextView>(R.id.tv_empty).text = currActivity.getString(R.string.data_not_found)
                                rootView.findViewById<ImageView>(R.id.ivDataNotFound).setImageResource(R.drawable.car_placeholder)
                                rootView.findViewById<TextView>(R.id.tv_empty).setTextColor(ContextCompat.getColor(currContext, R.color.colorTextHint))
                            }

                            // every vehicle in this list is a favourite
                            if (vechileFavList.size != 0) {
                                // Runs on every response, so items from earlier pages are marked
                                // again along with the new ones.
                                for (i in 0 until vechileFavList.size) {
                                    vechileFavList[i].isFav = 1
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Public, so outside code can call it after removing items; when the list is empty it shows
     * the empty state and refreshes the adapter, and otherwise it does nothing.
     */
    fun checkSize() {
        if (vechileFavList.size == 0) {
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_empty).text = currActivity.getString(R.string.data_not_found)
            rootView.findViewById<ImageView>(R.id.ivDataNotFound).setImageResource(R.drawable.car_placeholder)
            rootView.findViewById<TextView>(R.id.tv_empty).setTextColor(ContextCompat.getColor(currContext, R.color.colorTextHint))
            favAdapter.notifyDataSetChanged()
        }
    }
}
