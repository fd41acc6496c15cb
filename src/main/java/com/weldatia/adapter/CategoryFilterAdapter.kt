/*
 * Shows filter categories as single-choice rows and reports the chosen one to the filter screen.
 * Binding shows name when AppSession's locale is "ar" and enName for any other locale. It paints
 * the row red when isSelected is true and white-bordered otherwise. A click rewrites isSelected on
 * the Model objects in the caller's list and calls populateCategory on curr_activity. It then
 * rebinds every row so the backgrounds follow the new flags.
 */
package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.weldatia.R
import com.weldatia.activities.FilterActivity
import com.weldatia.model.Model
import com.weldatia.utils.AppSession
import java.util.ArrayList
import kotlinx.android.synthetic.main.row_filter_car.view.*

class CategoryFilterAdapter(
    var curr_activity: Activity,
    private var arrBrand: ArrayList<Model>
) : RecyclerView.Adapter<CategoryFilterAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_filter_car, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val mModel = arrBrand[position]
        if (AppSession.getLocale() == "ar") {
            holder.itemView.tvName.text = mModel.name
        } else {
            holder.itemView.tvName.text = mModel.enName
        }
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
            // Single selection: mark the clicked category, clear the others and report it to the filter screen
            itemView.setOnClickListener {
                val mModel = arrBrand[adapterPosition]
                mModel.isSelected = true
                for (i in arrBrand) {
                    // Matching is by id. Another item with the same id as the clicked one is left
                    // unchanged, so it keeps whatever flag it had before.
                    if (i.id != mModel.id) {
                        i.isSelected = false
                        notifyDataSetChanged()
                    }
                }
                (curr_activity as FilterActivity).populateCategory(mModel)
                notifyDataSetChanged()
            }
        }

    }
}
