/*
 * Binds a list of Features to rows that each show a cropped image and a localized label. For each
 * row, binding builds the image URL from WebConstant.IMAGE_PATH_URL plus the feature's image field
 * and passes it to AppUtils.loadImageCrop at 512 by 512. It then writes the label through
 * AppUtils.setText.
 */
package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.weldatia.R
import com.weldatia.model.Features
import com.weldatia.utils.AppSession
import com.weldatia.webapi.WebConstant
import java.util.ArrayList
import kotlinx.android.synthetic.main.row_car_features.view.*
import com.weldatia.utils.AppUtils

class CarFeaturesAdapter(
    private val curr_activity: Activity,
    private val arrFeatures: ArrayList<Features>
) : RecyclerView.Adapter<CarFeaturesAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_car_features, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val mModel = arrFeatures[position]
        // A null element skips both the image and the label for that row.
        if (mModel != null) {
            AppUtils.loadImageCrop(
                WebConstant.IMAGE_PATH_URL + mModel.image,
                holder.itemView.ivFeatures,
                R.drawable.logo,
                512,
                512
            )
            // Any locale except exactly "en" shows name. For example, "ar" or "fr" shows name, and
            // only "en" shows enName.
            if (AppSession.getLocale() != "en") {
                AppUtils.setText(
                    holder.itemView.tvFeatures,
                    mModel.name,
                    ""
                )
            } else {
                AppUtils.setText(
                    holder.itemView.tvFeatures,
                    mModel.enName,
                    ""
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return arrFeatures.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
