/*
 * Shows a paged, pull-to-refresh list of bookings fetched from the web API. The RecyclerView's
 * adapter is built on arrayListBooking, so each load changes that list and then calls
 * notifyDataSetChanged. Every request goes through callBookingVehicleListService with the current
 * page. onResume and onRefresh reset page to 1, and the scroll listener increments it while more
 * items remain. The response handler replaces the list when page 1 returns rows, appends rows from
 * later pages, and shows the empty-state view only when no rows are loaded.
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
import com.weldatia.adapter.BookingAdapter
import com.weldatia.model.Booking
import com.weldatia.utils.LoadMoreScrollListener
import com.weldatia.webapi.APIClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class BookingFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Passed to APIClient.getResponse. It starts true, and refresh and load-more set it to false.
     */
    private var isProgressShow = true
    /**
     * Holds the response's "total" value. Load-more stops once the list size reaches it.
     */
    private var totalCount = 0

    lateinit var currActivity: Activity
    lateinit var currContext: Context
    lateinit var rootView: View
    private var page = 1
    /**
     * Checked before loading more. The response handler sets it back to false.
     */
    private var isLoading = false
    /**
     * Passed to BookingAdapter. Each change to it is followed by notifyDataSetChanged.
     */
    var arrayListBooking = ArrayList<Booking>()
    lateinit var bookingAdapter: BookingAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_fragment, container, false)

        // The `!!` operator throws if the fragment is not attached.
        currActivity = activity!!
        currContext = context!!

        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)

        setRecyclerView()

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // The list is not cleared here, so the old rows stay visible until page 1 arrives and
        // replaces them.
        page = 1
        callBookingVehicleListService()
    }

    override fun onRefresh() {
        // Clearing first means that if the refreshed response has no rows, the empty-state view is
        // shown.
        arrayListBooking.clear()
        bookingAdapter.notifyDataSetChanged()
        page = 1
        isProgressShow = false
        callBookingVehicleListService()
    }

    private fun setRecyclerView() {
        val llm = LinearLayoutManager(currActivity)
        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager = llm
        bookingAdapter = BookingAdapter(currActivity, arrayListBooking)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = bookingAdapter

        rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : LoadMoreScrollListener(llm) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // For example, with total 25 and 20 rows loaded, page 2 is requested. At 25 rows,
                // no further call is made.
                if (!isLoading && arrayListBooking.size < totalCount) {
                    page++
                    isProgressShow = false
                    callBookingVehicleListService()
                }
            }
        })
    }

    private fun callBookingVehicleListService() {
        val call = APIClient.getClient().getBookingLIst(page)
        APIClient.getResponse(call, currActivity, this, isProgressShow, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    // Page 1 comes from a swipe or from onResume, so the refresh spinner stops.
                    // Later pages hide the load_more footer instead.
                    if (page == 1) {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing =
                            false
                    } else {
                        rootView.findViewById<LinearLayout>(R.id.load_more).visibility =
                            View.GONE
                    }

                    isLoading = false

                    // Expects {"data":{"total":n,"data":[...]}}. getJSONObject and getJSONArray
                    // throw if a key is missing, while optInt returns 0.
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    totalCount = jsonObject.optInt("total")
                    val type = object : TypeToken<ArrayList<Booking>>() {}.type
                    val loadBookingLIst =
                        Gson().fromJson<ArrayList<Booking>>(
                            jsonObject.getJSONArray("data").toString(),
                            type
                        )
                    // An empty later page leaves the list and the empty-state view unchanged.
                    if (loadBookingLIst != null && loadBookingLIst.size > 0) {
                        if (page == 1) arrayListBooking.clear()
                        arrayListBooking.addAll(loadBookingLIst)
                        bookingAdapter.notifyDataSetChanged()
                        rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                            View.GONE
                    } else if (arrayListBooking.isEmpty()) {
                        rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                            View.VISIBLE
                        rootView.findViewById<TextView>(R.id.tv_empty).text =
                            currActivity.getString(R.string.data_not_found)
                        rootView.findViewById<ImageView>(R.id.ivDataNotFound)
                            .setImageResource(R.drawable.car_placeholder)
                        rootView.findViewById<TextView>(R.id.tv_empty)
                            .setTextColor(ContextCompat.getColor(currContext, R.color.colorTextHint))
                    }

                }
            }
        })
    }


}
