/*
 * Shows a list of image path strings as a scrolling set of pictures. Each bound row appends its
 * string to WebConstant.IMAGE_PATH_URL and hands the full URL to AppUtils.loadImageInside for the
 * row's ivCar view, together with the logo drawable and the sizes 200 and 300.
 */
package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.weldatia.R
import com.weldatia.webapi.WebConstant
import java.util.ArrayList
import kotlinx.android.synthetic.main.row_car_images.view.*
import com.weldatia.utils.AppUtils

class CarAdapter(
    private val curr_activity: Activity,
    private val arrCar: ArrayList<String>
) : RecyclerView.Adapter<CarAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_car_images, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Typed as nullable, so a null entry falls through the check below and no load is started
        // for that row.
        val mModel: String? = arrCar[position]

        if (mModel != null) {
            AppUtils.loadImageInside(
                WebConstant.IMAGE_PATH_URL + mModel,
                holder.itemView.ivCar,
                R.drawable.logo,
                200,
                300
            )
        }
    }

    override fun getItemCount(): Int {
        return arrCar.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
