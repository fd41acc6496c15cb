package com.weldatia.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.weldatia.R
import com.weldatia.activities.CarGalleryActivity
import com.weldatia.webapi.WebConstant
import com.squareup.picasso.Picasso

/**
 * One banner page of CarDetailsActivity: a vehicle picture that opens the gallery of all the
 * vehicle's pictures when tapped. The picture and the list travel in the arguments, so they come
 * back when the fragment is recreated.
 */
class BannerFragment : Fragment() {

    companion object {
        fun create(image: String, images: ArrayList<String>): BannerFragment {
            val fragment = BannerFragment()
            val bundle = Bundle()
            bundle.putString("image", image)
            bundle.putStringArrayList("images", images)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_banner, container, false)
        val image = requireArguments().getString("image")!!
        val images = requireArguments().getStringArrayList("images")!!

        val ivBanner = rootView.findViewById<ImageView>(R.id.ivBanner)
        Picasso.get().load(WebConstant.IMAGE_PATH_URL + image)
            .placeholder(R.drawable.car_placeholder)
            .into(ivBanner)
        ivBanner.setOnClickListener {
            CarGalleryActivity.open(requireActivity(), image, images)
        }
        return rootView
    }
}
