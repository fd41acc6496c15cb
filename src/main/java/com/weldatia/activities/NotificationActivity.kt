/*
 * Fetches the user's notifications of one type from the server, shows them in a list, and lets the
 * user delete one by swiping or all of them from a confirmation dialog. onCreate sends the first
 * list request, builds the RecyclerView and wires the click listeners. Pull-to-refresh resets to
 * page 1 and asks again. A single delete removes its row only after the server answers, while
 * delete-all clears the list before its request goes out. Both delete paths then call listIsEmpty,
 * which closes the screen once nothing is left.
 */
package com.weldatia.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.NotificationAdapter
import com.weldatia.model.Notifications
import com.weldatia.utils.SwipeToDeleteCallback
import com.weldatia.webapi.APIClient
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_notification.*

import org.json.JSONObject

import com.weldatia.utils.AppUtils

class NotificationActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    companion object {
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, NotificationActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities stacked above an existing instance
            // of this screen instead of adding a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            currActivity.startActivity(intent)
        }
    }

    /**
     * These hold `this` for the callbacks below, where `this` would mean the anonymous object
     * instead.
     */
    private var currActivity: Activity = this
    private var currContext: Context = this

    private var arrNotification = ArrayList<Notifications>()
    private lateinit var mAdapter: NotificationAdapter
    /**
     * The response handler reads this value: page 1 stops the refresh spinner, and any other page
     * hides the load_more footer.
     */
    private var page = 1
    /**
     * This value goes with the list, single-delete and delete-all requests.
     */
    var type = 1
    private var isLoading = false
    /**
     * This is passed as the progress flag to APIClient.getResponse for the list call. onRefresh
     * turns it off, and nothing here turns it back on.
     */
    private var isProgressShow = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        tvTitle.text = getString(R.string.notifications)
        tvClearAll.visibility = View.VISIBLE

        refresh.setOnRefreshListener(this)
        callNotificationListService()
        initRecyclerView()
        setListener()

    }

    override fun onRefresh() {
        // The list is emptied before the request, so an empty reply leaves the empty-state view
        // showing.
        arrNotification.clear()
        page = 1
        isProgressShow = false
        callNotificationListService()
    }

    private fun initRecyclerView() {
        val mLayoutManager = LinearLayoutManager(currContext)
        recycler.layoutManager = mLayoutManager
        mAdapter = NotificationAdapter(currActivity, arrNotification)
        recycler.adapter = mAdapter
        enableSwipeToDeleteAndUndo()
    }

    private fun setListener() {
        ivBack.setOnClickListener(this)
        tvClearAll.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The `!!` throws if the click arrives with a null view.
        when (v!!.id) {
            R.id.ivBack ->{
                finish()
            }
            R.id.tvClearAll -> {
                // The dialog opens only when there is something to delete. Otherwise a toast
                // reports that the list is empty.
                if (arrNotification.size > 0) {
                    openDeleteAllDialog()
                } else if (arrNotification.size == 0) {
                    AppUtils.showToast(currActivity, getString(R.string.notification_list_is_empty), false)
                }
            }
        }
    }

    /* ------------------------------------------------- Get List of Notification -----------------------------------------------------*/

    private fun callNotificationListService() {

        val mCall = APIClient.getClient().getNotification(type, page)
        val response = object : RetrofitResponse {
            override fun onResponse(dataResponse: String?) {
                if (dataResponse != null) {
                    // Only one loading indicator is stopped, chosen by the page that was
                    // requested.
                    when (page) {
                        1 -> {
                            refresh.isRefreshing = false
                        }
                        else -> {
                            load_more.visibility = View.GONE
                        }
                    }

                    isLoading = false
                    val mJsonObject = JSONObject(dataResponse)
                    val mJsonData = mJsonObject.optJSONObject("data")
                    val mJsonArrayData = mJsonData.optJSONArray("data")
                    if (mJsonArrayData != null && mJsonArrayData.length() > 0) {
                        // This local `type` is the Gson list Type. Inside this block it hides the
                        // activity's `type` field.
                        val type = object : TypeToken<ArrayList<Notifications>>() {}.type
                        // The parsed page replaces the old contents. initRecyclerView then makes a
                        // new layout manager, a new adapter and a new swipe helper around the same
                        // list.
                        arrNotification.clear()
                        arrNotification.addAll(Gson().fromJson(mJsonArrayData.toString(), type))
                        initRecyclerView()
                        ll_empty.visibility = View.GONE
                    } else {
                        // An empty or missing "data" array shows the placeholder image and the
                        // not-found text.
                        ll_empty.visibility = View.VISIBLE
                        ivDataNotFound.setImageResource(R.drawable.car_placeholder)
                        tv_empty.text = this@NotificationActivity.getString(R.string.data_not_found)
                        tv_empty.setTextColor(ContextCompat.getColor(currContext, R.color.colorTextHint))
                    }
                }
            }
        }
        APIClient.getResponse(mCall, currActivity, null, isProgressShow, response)
    }

    /* ------------------------------------------------- For Swipe to Delete -----------------------------------------------------*/

    private fun enableSwipeToDeleteAndUndo() {
        val swipeToDeleteCallback: SwipeToDeleteCallback = object : SwipeToDeleteCallback(this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                // The row's adapter position is read at swipe time. The same index is later used
                // to remove the row once the server confirms.
                val position = viewHolder.adapterPosition
                val item: Notifications = mAdapter.getData()[position]
                val notificationID = item.id
                callDeleteNotificationService(position, notificationID)

                // The snackbar shows as soon as the swipe happens, before the delete request
                // returns.
                val snackbar: Snackbar = Snackbar
                        .make(coordinator_layout, "Item was removed from the list.", Snackbar.LENGTH_LONG)
                snackbar.setActionTextColor(Color.YELLOW)
                snackbar.show()

            }
        }
        val itemTouchhelper = ItemTouchHelper(swipeToDeleteCallback)
        itemTouchhelper.attachToRecyclerView(recycler)
    }

    /* ------------------------------------------------- Delete single Notification -----------------------------------------------------*/

    private fun callDeleteNotificationService(position: Int, notificationID: Int) {

        val mCall = APIClient.getClient().getDeleteNotification(notificationID, type)
        val response = object : RetrofitResponse {
            override fun onResponse(dataResponse: String?) {
                if (dataResponse != null) {
                    // The body is only parsed, never read. org.json throws JSONException on a
                    // non-object body, and the row is then not removed.
                    JSONObject(dataResponse)
                    mAdapter.removeItem(position)
                    mAdapter.notifyDataSetChanged()
                    // After this removal, listIsEmpty may close the screen. For example, deleting
                    // the last of 1 notification leaves size 0, so finish is called.
                    listIsEmpty()
                }
            }
        }
        APIClient.getResponse(mCall, currActivity, null, true, response)
    }

    private fun listIsEmpty() {
        // An empty list shows the empty state and then finishes the activity, so the user returns
        // to the previous screen.
        if (arrNotification.size == 0) {
            ll_empty.visibility = View.VISIBLE
            tv_empty.text = getString(R.string.data_not_found)
            tv_empty.setTextColor(ContextCompat.getColor(currContext, R.color.colorWhite))
            currActivity.finish()
        }
    }

    /* ------------------------------------------------- Delete All Notification -----------------------------------------------------*/

    private fun openDeleteAllDialog() {
        val builder = AlertDialog.Builder(currContext)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(getString(R.string.do_you_want_delete_all_notifications))
        builder.setPositiveButton(getString(R.string.yes)) { dialog, _ ->
            arrNotification.clear()
            mAdapter.notifyDataSetChanged()
            dialog.dismiss()
            // The dialog is dismissed first, then the server call is made with the activity's
            // `type`.
            callDeleteAllService()
        }
        builder.setNegativeButton(getString(R.string.no)) { dialog, _ ->
            dialog.dismiss()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun callDeleteAllService() {

        val mCall = APIClient.getClient().getDeleteAllNotification(type)
        val response = object : RetrofitResponse {
            override fun onResponse(dataResponse: String?) {
                if (dataResponse != null) {
                    JSONObject(dataResponse)
                    // The list was already cleared in the dialog, so listIsEmpty always finishes
                    // here. The toast is still shown through currActivity.
                    mAdapter.notifyDataSetChanged()
                    listIsEmpty()
                    val message = getString(R.string.delete_all_notifications)
                    AppUtils.showToast(currActivity, message, false)
                }
            }
        }
        APIClient.getResponse(mCall, currActivity, null, true, response)
    }


}
