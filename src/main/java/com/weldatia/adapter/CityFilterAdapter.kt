/*
 * Lists cities as single-choice rows for the filter screen and passes the pick back to it. Each
 * bind chooses name for the "ar" locale and enName for all others. It then uses the red background
 * for a selected City and the white-bordered one otherwise. Clicking sets the tapped City's
 * isSelected and clears it on every City with a different id. The City then goes to
 * FilterActivity.populateCity and all rows are redrawn. curr_activity has to be a FilterActivity,
 * or the cast throws ClassCastException.
 */
package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.weldatia.R
import com.weldatia.activities.FilterActivity
import com.weldatia.model.City
import com.weldatia.utils.AppSession
import java.util.ArrayList
import kotlinx.android.synthetic.main.row_filter_car.view.*

class CityFilterAdapter(
    var curr_activity: Activity,
    private var arrCity: ArrayList<City>
) : RecyclerView.Adapter<CityFilterAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_filter_car, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val mModel = arrCity[position]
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
        return arrCity.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Single selection: mark the clicked city, clear the others and report it to the filter screen
            itemView.setOnClickListener {
                val mModel = arrCity[adapterPosition]
                // The flag is only set here, never flipped. Tapping the selected city again leaves
                // it selected and still calls populateCity.
                mModel.isSelected = true
                for (i in arrCity) {
                    if (i.id != mModel.id) {
                        i.isSelected = false
                        notifyDataSetChanged()
                    }
                }
                (curr_activity as FilterActivity).populateCity(mModel)
                notifyDataSetChanged()
            }
        }

    }
}
