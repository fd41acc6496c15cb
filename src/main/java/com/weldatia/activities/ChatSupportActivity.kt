/*
 * Shows a support chat page for the stored user in an AdvancedWebView. The page address is built
 * from the user id and the current session locale. setListener both wires the back button and
 * loads the page, so it must run after setContentView has inflated the views. Page load callbacks
 * show and hide the progress bar, and a load error replaces the page with a short offline notice.
 */
package com.weldatia.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.weldatia.R
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession

import im.delight.android.webview.AdvancedWebView

import kotlinx.android.synthetic.main.activity_chat_support.*

@SuppressLint("Registered", "SetJavaScriptEnabled")
class ChatSupportActivity : LocalizeActivity(), View.OnClickListener {
    private var currActivity: Activity
    private var currContext: Context

    companion object {
        /**
         * Starts this screen from the given activity with no extras.
         */
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, ChatSupportActivity::class.java)
            currActivity.startActivity(intent)
        }
    }

    init {
        currActivity = this
        currContext = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_support)
        tvTitle.text = getString(R.string.chat_support)
        setListener()
    }


    // ----------------------------------------------------------------------------------------
    // Functions
    // ----------------------------------------------------------------------------------------
    // Set Listener

    private fun setListener() {
        // If no user is stored, the !! below throws before any page is requested.
        var user: User? = AppPreferences.getInstance(currContext).userDetails
        ivBack.setOnClickListener(this)
        // The last two path segments are the user id and then the locale value from AppSession.
        wvChat.loadUrl("https://chat.example:3001/inline/chat/" + user!!.id + "/" + AppSession.getLocale())
        wvChat.settings.javaScriptEnabled = true
        wvChat.settings.allowFileAccess = true
        wvChat.settings.allowContentAccess = true

        // Registers the listener with this activity as its host.
        wvChat.setListener(currActivity, object : AdvancedWebView.Listener {
            override fun onPageStarted(url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(url: String) {
                progressBar.visibility = View.GONE
            }

            // On any load error the spinner is hidden, a long toast shows the description, and
            // static offline HTML replaces the page.
            override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
                progressBar.visibility = View.GONE
                Toast.makeText(currContext, "error code{$description}", Toast.LENGTH_LONG).show()
                wvChat.loadHtml("<h3>We are offline now.</h3>")
            }

            // Download requests and requests for external pages are received but ignored.
            override fun onDownloadRequested(
                url: String?,
                suggestedFilename: String?,
                mimeType: String?,
                contentLength: Long,
                contentDisposition: String?,
                userAgent: String?
            ) {
            }

            override fun onExternalPageRequest(url: String?) {
            }
        })
    }

    override fun onClick(v: View?) {
        // Only ivBack is registered with this listener, so a click from any other view does
        // nothing.
        when (v!!.id) {
            R.id.ivBack -> onBackPressed()
        }
    }
}
