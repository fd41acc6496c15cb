/*
 * Lists notifications in a RecyclerView, each row showing a fixed logo, a message picked by the
 * session locale and a formatted creation time. removeItem deletes from the same list the adapter
 * reads and animates the removal. getData hands that same list to callers, so they see removals
 * made here.
 */
package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.weldatia.R
import com.weldatia.model.Notifications
import com.weldatia.utils.AppSession

import java.util.ArrayList

import kotlinx.android.synthetic.main.row_notifications.view.*

import com.weldatia.utils.AppUtils

class NotificationAdapter(private var curr_activity: Activity, private var arr_Notification: ArrayList<Notifications>) : RecyclerView.Adapter<NotificationAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_notifications, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val notifications = arr_Notification[position]

        holder.itemView.ivNotification.setImageResource(R.drawable.logo)

        // Only the locale "ar" shows message, and every other locale, including an unset one,
        // shows enMessage.
        if (AppSession.getLocale() == "ar") {
            holder.itemView.tvNotificationDesc.text = notifications.message
        } else {
            holder.itemView.tvNotificationDesc.text = notifications.enMessage
        }

        // With a null createdAt the time view is emptied, so a recycled row shows no other time.
        if (notifications.createdAt != null) {
            // Reformats the server's date-time text into the display time format.
            val strDate = AppUtils.convertDateFormat(notifications.createdAt, AppUtils.serverDateTimeFormat, AppUtils.displayTimeFormat)
            holder.itemView.tvNotificationTime.text = strDate
        } else {
            holder.itemView.tvNotificationTime.text = ""
        }
    }

    override fun getItemCount(): Int {
        return arr_Notification.size
    }

    /**
     * position must be a valid index, or removeAt throws before any notify happens.
     */
    fun removeItem(position: Int) {
        arr_Notification.removeAt(position)
        // The list shrinks before the notify, so getItemCount already matches what RecyclerView
        // expects after the removal.
        notifyItemRemoved(position)
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made to it by callers change
     * what is shown.
     */
    fun getData(): ArrayList<Notifications> {
        return arr_Notification
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                }
            })
        }
    }

}
