/*
 * Shows FuelType choices for FilterActivity as a single-select list. The selection lives in each
 * item's isSelected flag. A click sets the flag on the tapped item, clears it on all others,
 * redraws the list and hands the chosen type to FilterActivity.populateEngineType.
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

import kotlinx.android.synthetic.main.row_filter_car.view.*

class EngineTypeAdapter (private var curr_activity: Activity, private var arrEngineType:ArrayList<FuelType>):RecyclerView
.Adapter<EngineTypeAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_filter_car, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val type=arrEngineType.get(position)

        holder.itemView.tvName.text=type.name

        // Selected items get the red background and the others get the white-bordered one. Both
        // branches run because rows are recycled.
        if (type.isSelected){
            holder.itemView.tvName.setBackgroundResource(R.drawable.btn_red_bg)
        }else{
            holder.itemView.tvName.setBackgroundResource(R.drawable.btn_white_border_bg)
        }
    }

    override fun getItemCount(): Int {
        return arrEngineType.size
    }

    inner class MyViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){
        init {

            itemView.setOnClickListener {
             // The flag is set on the model object itself, so the selection stays in the list the
             // caller passed in.
             val type=arrEngineType.get(adapterPosition)
                type.isSelected=true
                for (item in arrEngineType){
                    // Items are matched by id, so an entry that shares the tapped id keeps its
                    // flag.
                    if (item.id!=type.id){
                        item.isSelected=false
                        notifyDataSetChanged()
                    }
                }
                (curr_activity as FilterActivity).populateEngineType(type)
                notifyDataSetChanged()
            }
        }
    }
}
