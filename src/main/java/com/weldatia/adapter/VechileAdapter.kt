/*
 * Shows a list of Vehicle records as RecyclerView rows with image, price, discount, trip count,
 * rating, verified and availability badges, locale-dependent names and a favourite heart. Tapping
 * a row opens the car details screen, tapping the image opens a full-size photo popup, and tapping
 * the heart either asks a logged-out user to log in or calls the add or remove favourite endpoint.
 * The network callbacks change vehicle.isFav in place and notify the adapter at the tapped
 * position. In remove mode they also drop the vehicle from both held lists. updateList replaces
 * the displayed contents in one step.
 */
package com.weldatia.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.PhotoViewer.PhotoFullPopupWindow
import com.weldatia.activities.CarDetailsActivity
import com.weldatia.activities.LoginActivity
import com.weldatia.fragments.FavouriteFragment
import com.weldatia.fragments.HomeFragment
import com.weldatia.model.Vehicle
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.weldatia.webapi.WebConstant
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.row_vechile_listing.view.*

import retrofit2.Call

import com.weldatia.utils.AppUtils

import org.json.JSONObject

/**
 * arrayListVechile drives both getItemCount and binding. remove decides whether unfavouriting
 * deletes the row or only redraws it. fragment gates favourite taps, since only a
 * FavouriteFragment or HomeFragment host leads to a service call.
 */
class VechileAdapter(
    var curr_activity: Activity,
    private var arrayListVechile: ArrayList<Vehicle>,
    private var remove: Boolean,
    var fragment: Fragment?
) : RecyclerView.Adapter<VechileAdapter.MyViewHolder>() {
    /**
     * Separate list, filled once from the constructor list. Only the remove-favourite callback
     * changes it afterwards; updateList does not touch it.
     */
    internal var arrayVechile: ArrayList<Vehicle> = ArrayList()

    init {
        arrayVechile.addAll(arrayListVechile)
    }

    /**
     * Reached only from a heart tap when no user details are stored. OK opens the login screen and
     * then closes the dialog, while Cancel or tapping outside only closes it.
     */
    private fun openConfirmationDialog() {
        val builder = AlertDialog.Builder(curr_activity)
        val view = curr_activity.layoutInflater.inflate(R.layout.login_confirmation_dialog, null)
        val tvOK = view.findViewById<TextView>(R.id.tv_yes)
        val tvCancel = view.findViewById<TextView>(R.id.tv_no)
        val tvTitle = view.findViewById<TextView>(R.id.tvLoginConfirm)

        tvTitle.text = curr_activity.getString(R.string.login_confirm)
        tvOK.text = curr_activity.getString(R.string.ok)
        tvCancel.text = curr_activity.getString(R.string.cancel)

        builder.setView(view)
        builder.setCancelable(true)
        val dialog = builder.show()

        tvOK.setOnClickListener {
            LoginActivity.open(curr_activity)
            dialog.dismiss()
        }

        tvCancel.setOnClickListener {
            dialog.dismiss()
        }

        // The window exists only after builder.show(). It is stretched to full screen with a
        // transparent background, so the inflated layout provides the visible frame.
        val window = dialog.window
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Nothing changes on a null response. getString throws if the JSON has no "message" key, which
     * also stops the state change. For example, in a favourites list of 3 with remove true,
     * tapping position 1 removes that vehicle from both lists, so checkSize already sees 2 items
     * before notifyItemRemoved(1) runs.
     */
    private fun callRemoveFavouriteService(vehicle: Vehicle, adapterPosition: Int) {
        var call: Call<String> = APIClient.getClient().vechileRemoveFromfav(
            ApiUtils.getVechileDetails(
                vehicle.id
            )
        )
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    jsonObject.getString("message")

                    vehicle.isFav = 0
                    if (remove) {
                        arrayVechile.remove(vehicle)
                        arrayListVechile.remove(vehicle)
                    }
                    if (fragment is FavouriteFragment) (fragment as FavouriteFragment).checkSize()
                    if (remove) notifyItemRemoved(adapterPosition) else notifyItemChanged(adapterPosition)
                }
            }

        })
    }

    /**
     * Unlike removal, adding never deletes a row. It sets isFav to 1 and redraws only the tapped
     * row so the heart turns filled.
     */
    private fun callAddToFavouriteService(vehicle: Vehicle, adapterPosition: Int) {
        val call: Call<String> = APIClient.getClient().vechileAddTofav(
            ApiUtils.getVechileDetails(
                vehicle.id
            )
        )
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    jsonObject.getString("message")

                    vehicle.isFav = 1
                    notifyItemChanged(adapterPosition)
                }
            }

        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_vechile_listing, parent, false)
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Binding reads arrayListVechile, the same list that getItemCount sizes, so positions stay
        // in range for it.
        val vehicle = arrayListVechile[position]
        Picasso.get().load(WebConstant.IMAGE_PATH_URL + vehicle.image)
            .placeholder(R.drawable.car_placeholder).into(holder.itemView.ivVehicle)
        AppUtils.setText(
            holder.itemView.tvBookingCost,
            AppSession.getCurrency() + " " + AppUtils.convertDoubleToString(vehicle.price.toDouble()),
            ""
        )
        // A 0 percentage hides the badge. Any other value shows the converted percentage, "% ",
        // the off_on text, offerDays and the days_booking text, joined by spaces.
        if (vehicle.offerPercentage == 0) {
            holder.itemView.tvDiscount.visibility = View.GONE
        } else {
            holder.itemView.tvDiscount.visibility = View.VISIBLE
            AppUtils.setText(
                holder.itemView.tvDiscount,
                AppUtils.convertDoubleToString(vehicle.offerPercentage.toDouble()) + "% " + curr_activity.getString(
                    R.string.off_on
                ) + " " + vehicle.offerDays + " " + curr_activity.getString(R.string.days_booking), ""
            )
        }

        //Total Bookings
        if (vehicle.total_bookings == 0) {
            // Rows are recycled, so every branch here and below sets visibility explicitly. A
            // reused view would otherwise keep the badge state of its previous vehicle.
            holder.itemView.tvHiredBy.visibility = View.GONE
        } else {
            holder.itemView.tvHiredBy.visibility = View.VISIBLE
            AppUtils.setText(
                holder.itemView.tvHiredBy,
                " " + vehicle.total_bookings + " " + curr_activity.getString(
                    R.string.trips
                ), ""
            )
        }

        holder.itemView.rbVehicle.setRating(vehicle.avgRating)
        if (vehicle.isVerified == 0) {
            holder.itemView.llVerified.visibility = View.GONE
        } else {
            holder.itemView.llVerified.visibility = View.VISIBLE
        }

        // An isAvailable of 0 swaps the hire button for the not-available block. Any other value
        // does the reverse.
        if (vehicle.isAvailable == 0) {
            holder.itemView.tvHireNow.visibility = View.GONE
            holder.itemView.llNotAvailable.visibility = View.VISIBLE
        } else {
            holder.itemView.tvHireNow.visibility = View.VISIBLE
            holder.itemView.llNotAvailable.visibility = View.GONE
        }

        // Any locale other than "en" uses the plain name fields, and "en" uses the en-prefixed
        // ones. The title joins brand, model, variant and model year with single spaces.
        if (AppSession.getLocale() != "en") {
            AppUtils.setText(
                holder.itemView.tvVehicleName,
                vehicle.brandName + " " + vehicle.modelName + " " + vehicle.variantName + " " + vehicle.modelYear,
                ""
            )
            AppUtils.setText(holder.itemView.tvBrandName, vehicle.brandName, "")
            AppUtils.setText(holder.itemView.tvCategoryName, vehicle.modelName, "")
        } else {
            AppUtils.setText(
                holder.itemView.tvVehicleName,
                vehicle.enBrandName + " " + vehicle.enModelName + " " + vehicle.enVariantName + " " + vehicle.modelYear,
                ""
            )
            AppUtils.setText(holder.itemView.tvBrandName, vehicle.enBrandName, "")
            AppUtils.setText(holder.itemView.tvCategoryName, vehicle.enModelName, "")
        }
        // Only exactly 1 shows the filled heart; 0 or any other value shows the empty one.
        if (vehicle.isFav == 1)
            holder.itemView.ivFav.setImageResource(R.drawable.like2)
        else
            holder.itemView.ivFav.setImageResource(R.drawable.ic_unlike)
    }

    override fun getItemCount(): Int {
        return arrayListVechile.size
    }

    /**
     * Listeners are attached once per holder, not per bind. Each one reads adapterPosition when
     * clicked, so it acts on whatever vehicle the holder currently shows.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                val vechile = arrayListVechile[adapterPosition]
                CarDetailsActivity.open(curr_activity, vechile)
            }

            itemView.ivVehicle.setOnClickListener {
                val vechile = arrayListVechile[adapterPosition]
                PhotoFullPopupWindow(itemView, WebConstant.IMAGE_PATH_URL + vechile.image)
            }

            itemView.ivFav.setOnClickListener {
                val vechile = arrayListVechile[adapterPosition]

                // A logged-out user always gets the login dialog, whatever the host. A logged-in
                // user under any other fragment, or with a null fragment, gets no reaction.
                if (AppPreferences.getInstance(curr_activity).userDetails != null) {
                    if (fragment is FavouriteFragment || fragment is HomeFragment) {
                        if (vechile.isFav == 0)
                            callAddToFavouriteService(vechile, adapterPosition)
                        else
                            callRemoveFavouriteService(vechile, adapterPosition)
                    }
                } else {
                    openConfirmationDialog()
                }
            }
        }

    }

    /**
     * arrayListVechile is cleared and refilled in place, then the whole list is redrawn with
     * notifyDataSetChanged.
     */
    fun updateList(list: ArrayList<Vehicle>) {
        arrayListVechile.clear()
        arrayListVechile.addAll(list)
        notifyDataSetChanged()
    }
}
