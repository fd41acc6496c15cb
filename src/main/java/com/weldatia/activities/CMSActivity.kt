/*
 * Shows one of three server-provided HTML text pages (about us, terms and conditions, privacy
 * policy), chosen by the integer extra that open puts on the intent. onCreate reads that extra,
 * sets the title and starts the matching request through APIClient. Each response handler parses
 * the "data" object, picks the Arabic or English field by AppSession.locale and passes the text to
 * setData. setData renders it as HTML into textView. The back icon finishes the activity.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import apps.wm.imoneh.webapi.RetrofitResponse
import com.weldatia.R
import com.weldatia.utils.AppSession
import com.weldatia.webapi.APIClient
import kotlinx.android.synthetic.main.activity_cms.*
import org.json.JSONObject

class CMSActivity : LocalizeActivity() , View.OnClickListener
{
    // Passed to APIClient.getResponse as the activity for each request.
    private var currActivity: Activity = this
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cms)

        getActionDone()
        setListener()
    }

    private fun setListener()
    {
        ivBack.setOnClickListener(this)
    }

    companion object {
        /**
         * checkCMs selects the page: 1 is about us, 2 is terms and conditions, 3 is privacy
         * policy.
         */
        fun open(currActivity: Activity, checkCMs: Int) {
            val intent = Intent(currActivity, CMSActivity::class.java)
            intent.putExtra("checkCMS", checkCMs)
            currActivity.startActivity(intent)
        }
    }

    private fun getActionDone() {
        // A missing extra reads as 0, which matches no branch below, so the layout's default title
        // stays and no request is made.
        val cmsType: Int = intent.getIntExtra("checkCMS",0)

        when (cmsType) {

            1  -> {

                tvTitle.setText(getString(R.string.aboutUs))
                callAboutUSService()

            }

                2 -> {
                    tvTitle.setText(getString(R.string.termsCondition))
                    callTermsNConditions()
                }

                3  -> {
                    tvTitle.setText(getString(R.string.privacyPolicy))
                    callPrivacyPolicyServices()
                }



        }
    }

    private fun callPrivacyPolicyServices()
    {

        val privacyPolicy = APIClient.getClient().getPrivacyPolicy()
        APIClient.getResponse(privacyPolicy, currActivity,null, false, object : RetrofitResponse
        {
            override fun onResponse(response: String?)
            {
                if (response != null)
                {
                    // getJSONObject and getString throw JSONException when the key is absent, so
                    // the response must carry both language fields even though only one is shown.
                    val jData = JSONObject(response).getJSONObject("data")
                    if(jData!=null)
                    {
                        val  getPrivacyPolicyEN=jData.getString("en_content")
                        val  getPrivacyPolicy=jData.getString("content")
                        // Any locale other than "ar" gets the English content.
                        if (AppSession.locale=="ar")
                        {
                            setData(getPrivacyPolicy)
                        }
                        else{
                            setData(getPrivacyPolicyEN)
                        }

                    }
                }
            }

        })


    }

    private fun callTermsNConditions() {

        val termsNConditions = APIClient.getClient().getTermsNConditions()
        APIClient.getResponse(termsNConditions, currActivity,null,false, object : RetrofitResponse
        {
            override fun onResponse(response: String?)
            {
                if (response != null)
                {
                    val jData = JSONObject(response).getJSONObject("data")
                    if(jData!=null)
                    {
                        val getTCEN= jData.getString("en_content")
                        val getTC= jData.getString("content")
                        if (AppSession.locale=="ar")
                        {
                            setData(getTC)
                        }
                        else{
                            setData(getTCEN)
                        }
                    }
                }
            }

        })


    }

    private fun callAboutUSService()
    {

        val aboutUs = APIClient.getClient().getAboutUs()
        APIClient.getResponse(aboutUs, currActivity, null,false, object : RetrofitResponse
        {
            override fun onResponse(response: String?)
            {
                if (response != null)
                {
                    val jData = JSONObject(response).getJSONObject("data")
                    if(jData!=null)
                    {
                        val aboutUsContent=jData.getString("content")
                        val aboutUsContentEN=jData.getString("en_content")

                        // For this page nothing is shown unless the Arabic content is non-empty,
                        // even when the English text would be the one displayed.
                        if(aboutUsContent!=null && aboutUsContent.length!=0) {
                            if (AppSession.locale=="ar")
                            {
                                setData(aboutUsContent)
                            }
                            else{
                                setData(aboutUsContentEN)
                            }
                        }


                    }
                }
            }

        })
    }

    private fun setData(jData:String) {
        // FROM_HTML_MODE_COMPACT exists from API 24 (N); older devices fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.text = Html.fromHtml(jData, Html.FROM_HTML_MODE_COMPACT)
        } else {
            textView.text = Html.fromHtml(jData)
        }

    }

    override fun onClick(v: View?)
    {
        // The !! expects a non-null view; only ivBack is registered with this listener.
        when(v!!.id)
        {
            R.id.ivBack->{
                finish()
            }

        }
    }
}
