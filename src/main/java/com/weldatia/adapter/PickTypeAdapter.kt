/*
 * Shows pick types as selectable chips, reusing the FuelType model and the filter row layout. A
 * tap selects the tapped entry, clears all entries with another id, reports the choice through
 * FilterActivity.populatePickType and redraws every row. The hosting activity must be a
 * FilterActivity, or the cast in the click handler throws.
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

class PickTypeAdapter(private var curr_activity: Activity, private var arrPickType: ArrayList<FuelType>) : RecyclerView.Adapter<PickTypeAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_filter_car, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val pickUp = arrPickType[position]

        holder.itemView.tvName.text = pickUp.name

        // Setting a background on both branches keeps recycled rows from showing a stale
        // highlight.
        if (pickUp.isSelected)
            holder.itemView.tvName.setBackgroundResource(R.drawable.btn_red_bg)
        else
            holder.itemView.tvName.setBackgroundResource(R.drawable.btn_white_border_bg)
    }

    override fun getItemCount(): Int {
        return arrPickType.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The tapped entry is found by its current adapter position, then flagged
                    // selected in the shared list.
                    val pickUp = arrPickType[adapterPosition]

                    pickUp.isSelected = true

                    // Entries sharing the tapped id are left selected, since clearing compares ids
                    // only.
                    for (other in arrPickType) {
                        if (other.id != pickUp.id) {
                            other.isSelected = false
                            notifyDataSetChanged()
                        }
                    }
                    (curr_activity as FilterActivity).populatePickType(pickUp)

                    // A final full rebind makes the tapped chip red and the cleared ones white.
                    notifyDataSetChanged()
                }
            })
        }
    }

}
