/*
 * Shows a fixed list of Comments in a RecyclerView, one row_comments row each, with a title,
 * author, comment text, formatted time and profile picture. The holder keeps no fields of its own.
 * Binding reaches the row's views through the synthetic accessors on itemView, and each row is
 * read by position from the list passed in at construction.
 */
package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.weldatia.R
import com.weldatia.model.Comments
import com.weldatia.webapi.WebConstant
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.row_comments.view.*

import com.weldatia.utils.AppUtils

class CommentsAdapter(private var curr_activity: Activity, private var arrComments:ArrayList<Comments>):RecyclerView
.Adapter<CommentsAdapter.MyViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_comments, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val comments=arrComments.get(position)

        if (comments!=null){
            AppUtils.setText(holder.itemView.tvComments,comments.title,"")
            AppUtils.setText(holder.itemView.tvCommentBy,comments.name,"")
            AppUtils.setText(holder.itemView.tvCommentDesc,comments.comments,"")
            val createdAt=comments.createdAt

            // The server timestamp is converted from serverDateTimeFormat to displayTimeFormat
            // before it is shown, so the row never displays the raw server string.
            AppUtils.setText(holder.itemView.tvTime,AppUtils.convertDateFormat(createdAt,AppUtils.serverDateTimeFormat,
                AppUtils.displayTimeFormat))

            // The image URL is IMAGE_PATH_URL followed by the stored file name, and ic_profile
            // shows until the picture has loaded.
            Picasso.get().load(WebConstant.IMAGE_PATH_URL+comments.profileImage)//url of image
                .resize(100, 100) // resizes the image to these dimensions (in pixel)
                .placeholder(R.drawable.ic_profile)
                .into(holder.itemView.ivUser)

        }
    }

    override fun getItemCount(): Int {
        return arrComments.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    }
}
