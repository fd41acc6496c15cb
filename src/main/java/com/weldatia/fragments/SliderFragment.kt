/*
 * Shows one slider entry. The create factory stores a Slider in the fragment's arguments, and
 * onCreateView reads it back. It then loads the Slider's image from the web image path with
 * Picasso and fills the heading and description in the session's language. Instances must be built
 * through create, because the view code requires that argument.
 */
package com.weldatia.fragments

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.weldatia.R
import com.weldatia.model.Slider
import com.weldatia.utils.AppSession
import com.weldatia.webapi.WebConstant
import com.squareup.picasso.Picasso

class SliderFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var slider: Slider
    private lateinit var currActivity: Activity

    companion object {
        /**
         * Stores the Slider as a Serializable under the "slider" key that onCreateView reads back;
         * arguments survive fragment recreation.
         */
        fun create(slider: Slider): SliderFragment {
            val fragment = SliderFragment()
            val bundle = Bundle()
            bundle.putSerializable("slider", slider)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_slider, container, false)
        currActivity = activity!!
        // Throws if the fragment was built without create, because arguments would then be null.
        slider = arguments!!.getSerializable("slider") as Slider

        Picasso.get().load(WebConstant.IMAGE_PATH_URL + slider.image)
            .centerCrop(Gravity.CENTER).resize(512, 200)
            .into(rootView.findViewById(R.id.ivSlider) as ImageView)

        // Only the exact locale "en" selects the English fields; any other value shows title and
        // content.
        if (AppSession.locale != "en") {
            rootView.findViewById<TextView>(R.id.tvSliderHeading).text = slider.title
            rootView.findViewById<TextView>(R.id.tvSliderDesc).text = slider.content
        } else {
            rootView.findViewById<TextView>(R.id.tvSliderHeading).text = slider.enTitle
            rootView.findViewById<TextView>(R.id.tvSliderDesc).text = slider.enContent
        }

        return rootView
    }

}
