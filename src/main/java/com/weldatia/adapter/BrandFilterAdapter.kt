package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.weldatia.R
import com.weldatia.activities.FilterActivity
import com.weldatia.model.Brand
import com.weldatia.utils.AppSession
import java.util.ArrayList
import kotlinx.android.synthetic.main.row_filter_car.view.*

class BrandFilterAdapter(
    var curr_activity: Activity,
    private var arrBrand: ArrayList<Brand>
) : RecyclerView.Adapter<BrandFilterAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_filter_car, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val mModel = arrBrand[position]
        // Only the exact locale "ar" shows name. Any other value, including one that never
        // matches, falls back to enName.
        if (AppSession.getLocale() == "ar") {
            holder.itemView.tvName.text = mModel.name
        } else {
            holder.itemView.tvName.text = mModel.enName
        }
        // Both branches set a background because a recycled row would otherwise keep the previous
        // item's drawable.
        if (mModel.isSelected) {
            holder.itemView.tvName.setBackgroundResource(R.drawable.btn_red_bg)
        } else {
            holder.itemView.tvName.setBackgroundResource(R.drawable.btn_white_border_bg)
        }
    }

    override fun getItemCount(): Int {
        return arrBrand.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Single selection: mark the clicked brand, clear the others and report it to the filter screen
            itemView.setOnClickListener {
                // The clicked item is always set to selected, so clicking it again never deselects
                // it.
                // A tap before the next layout pass has no position yet and is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val mModel = arrBrand[adapterPosition]
                mModel.isSelected = true
                // Clearing matches on id, not position. Other entries sharing the clicked id are
                // left as they were.
                for (i in arrBrand) {
                    if (i.id != mModel.id) {
                        i.isSelected = false
                        notifyDataSetChanged()
                    }
                }
                (curr_activity as FilterActivity).populateBrand(mModel)
                notifyDataSetChanged()
            }
        }

    }
}
