/*
 * Backs a country picker list that shows each Country's flag, dial code and name, narrows the
 * visible rows through filter, and passes a tapped Country to the host activity. filter rebuilds
 * arrCountry from arrAllList and then refreshes, so binding, item count and clicks all work on the
 * current filtered rows. A click reaches the host through selectCountry only when the activity is
 * one of six known screens.
 */
package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.weldatia.R
import com.weldatia.activities.ContactUsActivity
import com.weldatia.activities.EditProfileActivity
import com.weldatia.activities.ForgotPasswordActivity
import com.weldatia.activities.LoginActivity
import com.weldatia.activities.OTPActivity
import com.weldatia.activities.RegisterActivity
import com.weldatia.model.Country
import com.weldatia.utils.AppSession
import com.weldatia.webapi.WebConstant

import kotlinx.android.synthetic.main.row_country.view.*

import com.weldatia.utils.AppUtils

import java.util.Locale

/**
 * arrAllList stays the full source and arrCountry is the shown copy, so positions and clicks
 * always index arrCountry.
 */
class CountryAdapter(var curr_activity: Activity,var fragment: Fragment?,
                     private var arrAllList: ArrayList<Country>) : RecyclerView.Adapter<CountryAdapter.MyViewHolder>() {
    /**
     * Starts as a copy of every country and is refilled by filter; its size is the item count.
     */
    internal var arrCountry=ArrayList<Country>()

    init {
        this.arrCountry.addAll(arrAllList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_country, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val country=arrCountry.get(position)
        // A dial code of 0 hides both the flag and the dial code. The else branch shows them again
        // because a recycled row may still carry the hidden state.
        if (country.dialCode==0){
            holder.itemView.ivFlag.visibility=View.GONE
            holder.itemView.tvDialCode.visibility=View.GONE
        } else {
            holder.itemView.ivFlag.visibility=View.VISIBLE
            holder.itemView.tvDialCode.visibility=View.VISIBLE
        }
        val imagePath=WebConstant.country_Flag_Path+country.flag
        AppUtils.loadImageCrop(imagePath,holder.itemView.ivFlag,
            R.drawable.country_placeholder,60,100)

        // For a dial code of 44 the text becomes "44 - ", which is placed before the name.
        holder.itemView.tvDialCode.text=country.dialCode.toString()+" - "
        // Only locale "en" shows enCountryName; every other locale shows countryName.
        if(AppSession.locale=="en")
            holder.itemView.tvCountry.text=country.enCountryName
        else
            holder.itemView.tvCountry.text=country.countryName
    }

    // Filters the list by country name or dial code
    fun filter(charText: String) {
        // The query and the names are both lowercased with the default locale, so matching ignores
        // case.
        val query = charText.toLowerCase(Locale.getDefault())
        arrCountry.clear()
        // An empty query restores the full list.
        if (query.length == 0) {
            arrCountry.addAll(arrAllList)
        } else {
            val temp = ArrayList<Country>()
            for (country in arrAllList) {
                // A country matches when its name in the current language or its dial code
                // contains the query, so the query "9" keeps dial codes 91 and 49 alike.
                if ((if (AppSession.locale=="en") country.enCountryName else country.countryName).toLowerCase(Locale.getDefault()).contains(query)
                    || country.dialCode.toString().contains(query)){
                    temp.add(country)
                }
            }
            for (match in temp)
                arrCountry.add(match)
        }
        // Any number of rows may have changed, so every row is redrawn.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return arrCountry.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {



        init {
            // adapterPosition indexes arrCountry, so the tapped row maps to the filtered country
            // and not to arrAllList. A host outside these six types gets no callback.
            itemView.setOnClickListener{
                val activity=curr_activity
                if (activity is RegisterActivity){
                    activity.selectCountry(arrCountry.get(adapterPosition))

                }else if (activity is LoginActivity){
                    activity.selectCountry(arrCountry.get(adapterPosition))

                }else if (activity is EditProfileActivity){
                    activity.selectCountry(arrCountry.get(adapterPosition))

                }else if (activity is OTPActivity){
                    activity.selectCountry(arrCountry.get(adapterPosition))

                }else if (activity is ForgotPasswordActivity){
                    activity.selectCountry(arrCountry.get(adapterPosition))

                }else if (activity is ContactUsActivity){
                    activity.selectCountry(arrCountry.get(adapterPosition))

                }
            }
        }
    }
}
