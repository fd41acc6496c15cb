/*
 * Shows fuel types as a RecyclerView list of chips whose background shows each entry's isSelected
 * flag. A tap marks the tapped entry selected and clears every entry with a different id, changing
 * the shared FuelType objects in the list. It then passes the tapped entry to the hosting
 * activity, which must be a FilterActivity, and redraws all rows.
 */
package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.weldatia.R
import com.weldatia.activities.FilterActivity
import com.weldatia.model.FuelType

import java.util.ArrayList

import kotlinx.android.synthetic.main.row_filter_car.view.*

class FuelTypeAdapter(private var curr_activity: Activity, private var arrFuelType: ArrayList<FuelType>) : RecyclerView.Adapter<FuelTypeAdapter.MyViewHolder>() {

    // Inflates with the parent for layout params but does not attach, since RecyclerView attaches
    // the row itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_filter_car, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val fuelType = arrFuelType[position]
        holder.itemView.tvName.text = fuelType.name

        // Both branches set a background, so a recycled row never keeps the previous entry's
        // highlight.
        if (fuelType.isSelected) {
            holder.itemView.tvName.setBackgroundResource(R.drawable.btn_red_bg)
        } else {
            holder.itemView.tvName.setBackgroundResource(R.drawable.btn_white_border_bg)
        }
    }

    override fun getItemCount(): Int {
        return arrFuelType.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // adapterPosition is the holder's position at tap time, so the tapped entry is
                    // looked up in the current list.
                    val fuelType = arrFuelType[adapterPosition]
                    fuelType.isSelected = true

                    // Entries are cleared by id, not by identity: if two entries share id 3 and
                    // one is tapped, both stay selected.
                    for (newFuelType in arrFuelType) {
                        if (newFuelType.id != fuelType.id) {
                            newFuelType.isSelected = false
                            notifyDataSetChanged()
                        }
                    }
                    (curr_activity as FilterActivity).populateFuelType(fuelType)

                    // The full rebind redraws every chip with its new selected or cleared
                    // background.
                    notifyDataSetChanged()
                }
            })
        }
    }

}
