/*
 * Hosts the main screen, which has a four-tab bottom bar (home, favourites, booking, profile).
 * Each tab swaps one fragment into R.id.container and recolours the tab icons and labels. onCreate
 * reads the stored user, sets the language icon, starts an in-app update check, wires the click
 * listeners and then picks the first tab. One hidden flag per tab records which fragment is
 * showing, so tapping the current tab again only repaints the bar. Favourites, booking and profile
 * need a stored user; without one a login confirmation dialog appears instead. A full-screen
 * dialog acts as the side menu, and a language change saves the choice and restarts this activity.
 */
package com.weldatia.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.ViewPagerAdapter
import com.weldatia.fragments.BookingFragment
import com.weldatia.fragments.FavouriteFragment
import com.weldatia.fragments.HomeFragment
import com.weldatia.fragments.ProfileFragment
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.weldatia.webapi.WebConstant
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

import org.json.JSONObject

import com.weldatia.utils.AppUtils

/**
 * Implements View.OnClickListener so that a single onClick, switching on view id, serves the bar
 * items, the menu icon, the notification icon and the language icon.
 */
class HomeActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Alias for this, used as the Context for dialog builders, preferences and the static open
     * helpers of other activities.
     */
    private val currActivity = this

    /**
     * Null means no user is stored. It is assigned only in onCreate, so a login made elsewhere is
     * not seen until this activity is created again.
     */
    private var userData: User? = null
    private var currContext: Context = this
    lateinit var adapter: ViewPagerAdapter
    /**
     * Armed by onBackPressed and cleared by a delayed runnable 2000 ms later. While it is true,
     * the next back press leaves the screen.
     */
    var doubleBackToExitPressedOnce = false
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Passed to startUpdateFlowForResult. The result arrives in onActivityResult, which forwards
     * it to the fragments without checking it here.
     */
    private val REQUEST_CODE_UPDATE = 987

    /**
     * These eight filter values are handed to HomeFragment.create each time the home tab is built.
     * Nothing in this class assigns them after their initial values.
     */
    private var cityID = ""
    private var brandID = ""
    private var categoryID = ""
    private var fuelTypeID = ""
    private var pickTypeID = ""
    private var engineTypeID = ""
    private var price = ""
    private var ratingValue = ""

    /**
     * True means that tab's fragment is not the one in the container. All four start true so the
     * first changeTabDrawable call always builds a fragment, and after that exactly one flag is
     * false.
     */
    private var homeTabHidden = true
    private var favouriteTabHidden = true
    private var bookingTabHidden = true
    private var profileTabHidden = true


    /**
     * Order matters here. setContentView must run before any findViewById call. userData must be
     * loaded before setListners, which uses it for notification icon visibility, and before the
     * initial tab is chosen. updateAppFromPlayStore initialises the lateinit appUpdateManager that
     * onResume relies on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        userData =
            AppPreferences.getInstance(currActivity).userDetails
        selectedLang(AppSession.locale)
        updateAppFromPlayStore()
        setListners()
        // The "booking" extra defaults to 0, and only the value 3 asks for the booking tab. With 3
        // and no stored user, only the login dialog is shown and no fragment is placed until a tab
        // is tapped. Any other value opens the home tab.
        var position = intent.getIntExtra("booking", 0)
        if (position == 3) {
            if (userData != null) {
                changeTabDrawable(3)
            } else {
                openConfirmationDialog()
            }
        } else
            changeTabDrawable(1)
    }

    /**
     * The icon always shows the other language: for "en" it shows the ar drawable. Any code other
     * than "en" is treated as non-English.
     */
    private fun selectedLang(locale: String) {
        if (locale == "en") {
            AppSession.localeEnglish = true
            findViewById<ImageView>(R.id.ivLang).setImageResource(R.drawable.ar)
        } else {
            AppSession.localeEnglish = false
            findViewById<ImageView>(R.id.ivLang).setImageResource(R.drawable.en)
        }
    }

    /**
     * Every fragment currently attached receives every result, including the update flow result
     * under REQUEST_CODE_UPDATE. Each fragment must therefore filter by request code itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments.forEach { fragment ->
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * First resets all four icons and labels to the inactive look, then highlights the chosen tab
     * and sets the title. The fragment is replaced only when that tab's hidden flag is true, so a
     * repeated tap keeps the existing fragment and its state. A tab value outside 1 to 4 leaves
     * every item inactive and the title unchanged.
     */
    private fun changeTabDrawable(tab: Int) {
        findViewById<ImageView>(R.id.ivHome).setImageResource(R.drawable.home)
        findViewById<ImageView>(R.id.ivFav).setImageResource(R.drawable.fevo)
        findViewById<ImageView>(R.id.ivBooking).setImageResource(R.drawable.booking)
        findViewById<ImageView>(R.id.ivProfile).setImageResource(R.drawable.profile)
        findViewById<TextView>(R.id.tvHome).setTextColor(
            ContextCompat.getColor(
                currActivity,
                R.color.colorLightText
            )
        )
        findViewById<TextView>(R.id.tvFav).setTextColor(
            ContextCompat.getColor(
                currActivity,
                R.color.colorLightText
            )
        )
        findViewById<TextView>(R.id.tvBooking).setTextColor(
            ContextCompat.getColor(
                currActivity,
                R.color.colorLightText
            )
        )
        findViewById<TextView>(R.id.tvProfile).setTextColor(
            ContextCompat.getColor(
                currActivity,
                R.color.colorLightText
            )
        )
        when (tab) {
            // Each branch clears its own flag and sets the other three before replacing the
            // fragment, which keeps the one-visible-tab rule.
            1 -> {
                if (homeTabHidden) {
                    homeTabHidden = false
                    favouriteTabHidden = true
                    bookingTabHidden = true
                    profileTabHidden = true
                    // A new HomeFragment is built with the current filter fields each time the
                    // user returns to home from another tab.
                    changeFragment(
                        "",
                        HomeFragment.create(
                            cityID,
                            brandID,
                            categoryID,
                            fuelTypeID,
                            pickTypeID,
                            engineTypeID,
                            price,
                            ratingValue
                        )
                    )
                }
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.home)

                findViewById<ImageView>(R.id.ivHome).setImageResource(R.drawable.home2)
                findViewById<TextView>(R.id.tvHome).setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.colorTextRed
                    )
                )
            }
            2 -> {
                if (favouriteTabHidden) {
                    homeTabHidden = true
                    favouriteTabHidden = false
                    bookingTabHidden = true
                    profileTabHidden = true
                    changeFragment("", FavouriteFragment())
                }

                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.favorite)

                findViewById<ImageView>(R.id.ivFav).setImageResource(R.drawable.red_favourite)
                findViewById<TextView>(R.id.tvFav).setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.colorTextRed
                    )
                )
            }
            3 -> {
                if (bookingTabHidden) {
                    homeTabHidden = true
                    favouriteTabHidden = true
                    bookingTabHidden = false
                    profileTabHidden = true
                    changeFragment("", BookingFragment())
                }

                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.booking)

                findViewById<ImageView>(R.id.ivBooking).setImageResource(R.drawable.booking2)
                findViewById<TextView>(R.id.tvBooking).setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.colorTextRed
                    )
                )
            }
            4 -> {
                if (profileTabHidden) {
                    homeTabHidden = true
                    favouriteTabHidden = true
                    bookingTabHidden = true
                    profileTabHidden = false
                    changeFragment("", ProfileFragment())
                }

                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.profile)
                findViewById<ImageView>(R.id.ivProfile).setImageResource(R.drawable.profile2)
                findViewById<TextView>(R.id.tvProfile).setTextColor(
                    ContextCompat.getColor(
                        currActivity,
                        R.color.colorTextRed
                    )
                )
            }
        }
    }

    private fun setListners() {
        findViewById<LinearLayout>(R.id.llHome).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llFav).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llBooking).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llProfile).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivMenu).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivNotification).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivLang).setOnClickListener(this)
        if (userData == null) {
            findViewById<ImageView>(R.id.ivNotification).visibility = View.GONE
        } else
            findViewById<ImageView>(R.id.ivNotification).visibility = View.VISIBLE
    }

    /**
     * replace removes whatever fragment is in the container. Nothing is added to the back stack,
     * so back does not return to the previous tab; onBackPressed handles back instead. The tag
     * argument is not used.
     */
    private fun changeFragment(tag: String, fragment: Fragment) {
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container, fragment).commit()
    }

    /**
     * Reads the user details from preferences again rather than using userData, so the header
     * reflects what is stored at the moment the menu opens. Every row dismisses the dialog before
     * it navigates.
     */
    private fun openDrawerMenu() {
        val dialogBuilder = AlertDialog.Builder(currActivity)
        val dialogView = currActivity.layoutInflater.inflate(R.layout.drawer_items, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)
        val drawerDialog = dialogBuilder.show()
        val userDetails = AppPreferences.getInstance(currActivity).userDetails
        // A stored user gets their name (falling back to the app name) and a 100 by 100 cropped
        // profile image. A guest gets five rows hidden and the login text in the name field.
        if (userDetails != null) {
            AppUtils.setText(
                dialogView.findViewById(R.id.tvUserName),
                userDetails.name,
                getString(R.string.app_name)
            )
            // The image URL is the configured base path joined directly to profileImage, with no
            // separator added.
            val scrImage = "${WebConstant.IMAGE_PATH_URL}${userDetails.profileImage}"
            AppUtils.loadImageCrop(
                scrImage,
                dialogView.findViewById(R.id.ivUser),
                R.drawable.profile2,
                100,
                100
            )
        } else {
            dialogView.findViewById<RelativeLayout>(R.id.rlNotifications).visibility = View.GONE
            dialogView.findViewById<RelativeLayout>(R.id.rlChangePass).visibility = View.GONE
            dialogView.findViewById<RelativeLayout>(R.id.rlLogout).visibility = View.GONE
            dialogView.findViewById<RelativeLayout>(R.id.rlContactUs).visibility = View.GONE
            dialogView.findViewById<RelativeLayout>(R.id.rlChatSupport).visibility = View.GONE
            AppUtils.setText(dialogView.findViewById(R.id.tvUserName), getString(R.string.login))
        }
        dialogView.findViewById<ImageView>(R.id.ivMenuClose).setOnClickListener {
            drawerDialog.dismiss()
        }
        // The About, Terms and Privacy rows open CMSActivity with 1, 2 and 3 respectively.
        dialogView.findViewById<RelativeLayout>(R.id.rlAboutUs).setOnClickListener {
            drawerDialog.dismiss()
            CMSActivity.open(currActivity, 1)
        }
        dialogView.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            drawerDialog.dismiss()
            CMSActivity.open(currActivity, 3)
        }
        dialogView.findViewById<RelativeLayout>(R.id.rlChangePass).setOnClickListener {
            drawerDialog.dismiss()
            ChangePasswordActivity.open(this)
        }
        dialogView.findViewById<RelativeLayout>(R.id.rlChatSupport).setOnClickListener {
            drawerDialog.dismiss()
            ChatSupportActivity.open(this)
        }
        dialogView.findViewById<RelativeLayout>(R.id.rlContactUs).setOnClickListener {
            drawerDialog.dismiss()
            ContactUsActivity.open(this)
        }
        // Shares a store link built from this app's packageName through a system chooser. Any
        // exception raised while starting it is only printed.
        dialogView.findViewById<RelativeLayout>(R.id.rlShareApp).setOnClickListener {
            drawerDialog.dismiss()
            try {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "http://play.google.com/store/apps/details?id=" + packageName
                )
                // These flags start the share target in a separate task and keep it out of
                // history.
                shareIntent.flags =
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                startActivity(Intent.createChooser(shareIntent, getString(R.string.shareApp)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        dialogView.findViewById<RelativeLayout>(R.id.rlNotifications).setOnClickListener {
            drawerDialog.dismiss()
            NotificationActivity.open(currActivity)
        }
        dialogView.findViewById<RelativeLayout>(R.id.rlTermsNContions).setOnClickListener {
            drawerDialog.dismiss()
            CMSActivity.open(currActivity, 2)
        }
        dialogView.findViewById<RelativeLayout>(R.id.rlLogout).setOnClickListener {
            drawerDialog.dismiss()
            csllLogoutService()
        }
        // A stored user switches to the profile tab without the login check that onClick does,
        // because userDetails is already known to be non-null. A guest is sent to the login
        // screen.
        dialogView.findViewById<LinearLayout>(R.id.llUserProfile).setOnClickListener {
            drawerDialog.dismiss()
            if (userDetails != null) {
                changeTabDrawable(4)
                drawerDialog.dismiss()
            } else {
                LoginActivity.open(currActivity)
            }
        }

        // The window exists once show() has returned. It is stretched to full screen with a black
        // background so the dialog covers the whole activity like a drawer.
        drawerDialog.window!!.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.FILL)
            setBackgroundDrawable(resources.getDrawable(R.color.colorBgBlack))
        }
    }

    /**
     * Sends the logout request with the session device id. On a non-null response it shows the
     * server's "message" field, clears the stored user and token, blanks the session token, opens
     * login and finishes this activity. A null response changes nothing.
     */
    private fun csllLogoutService() {
        val call = APIClient.getClient().logout(
            ApiUtils.getLogutPram(
                AppSession.deviceId
            )
        )
        APIClient.getResponse(call, currActivity, null, true,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {

                        val jObject = JSONObject(response)
                        AppUtils.showToast(currActivity, jObject.getString("message"), false)
                        AppPreferences.getInstance(currActivity).clearUserDetails()
                        AppPreferences.getInstance(currActivity).clearUserToken()
                        AppSession.userToken = ""
                        LoginActivity.open(currActivity)
                        currActivity.finish()
                    }
                }
            })
    }

    /**
     * Sized to full screen with a transparent window, so only the inflated layout is visible. OK
     * opens the login screen and Cancel just closes the dialog.
     */
    private fun openConfirmationDialog() {
        val dialogBuilder = AlertDialog.Builder(currActivity)
        val dialogView = currActivity.layoutInflater.inflate(R.layout.login_confirmation_dialog, null)
        val tvYes: TextView = dialogView.findViewById(R.id.tv_yes)
        val tvNo: TextView = dialogView.findViewById(R.id.tv_no)
        val tvLoginConfirm: TextView = dialogView.findViewById(R.id.tvLoginConfirm)
        tvLoginConfirm.text = currActivity.getString(R.string.login_confirm)
        tvYes.text = getString(R.string.ok)
        tvNo.text = getString(R.string.cancel)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)
        val dialog = dialogBuilder.show()
        tvYes.setOnClickListener {
            LoginActivity.open(currActivity)
            dialog.dismiss()
        }
        tvNo.setOnClickListener{
            dialog.dismiss()
        }
        dialog.window!!.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        dialog.show()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivLang -> {
                // Toggles the language: "ar" goes to "en", and any other locale goes to "ar".
                if (AppSession.locale == "ar") {
                    languageChangeDialog("en")
                } else {
                    languageChangeDialog("ar")
                }
            }
            R.id.ivMenu -> {
                openDrawerMenu()
            }
            R.id.ivNotification -> {
                NotificationActivity.open(this)
            }
            // Booking, favourites and profile check userData first; home is always reachable.
            R.id.llBooking -> {
                if (userData != null) {
                    changeTabDrawable(3)
                } else {
                    openConfirmationDialog()
                }
            }
            R.id.llFav -> {
                if (userData != null) {
                    changeTabDrawable(2)
                } else {
                    openConfirmationDialog()
                }
            }
            R.id.llHome -> {
                changeTabDrawable(1)
            }
            R.id.llProfile -> {
                if (userData != null) {
                    changeTabDrawable(4)
                } else {
                    openConfirmationDialog()
                }
            }
        }
    }

    /**
     * Saves the code under the "language" preference key and updates the session. It then starts a
     * fresh HomeActivity and finishes this one, so the screen is rebuilt through onCreate. The new
     * instance has no "booking" extra, so it opens on home.
     */
    private fun languageChangeDialog(langCode: String) {
        AppPreferences.getInstance(this).saveInPreference("language", langCode)
        AppSession.locale = langCode
        selectedLang(AppSession.locale)
        startActivity(Intent(this, HomeActivity::class.java))
        this.finish()
    }

    /**
     * The first press only switches to home and arms the flag. A second press within 2000 ms runs
     * the default back. For example, presses at 0 s and 1.5 s leave the screen, while presses at 0
     * s and 2.5 s just show home twice.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        doubleBackToExitPressedOnce = true
        changeTabDrawable(1)
        // Handler() binds to the calling thread's looper, which is the main thread here, so the
        // flag is reset on the UI thread.
        Handler().postDelayed(Runnable {
            doubleBackToExitPressedOnce = false
        }, 2000)
    }

    /**
     * Asks Play Core for update info. Only when an update is available and the immediate type is
     * allowed does it start the blocking immediate flow under REQUEST_CODE_UPDATE.
     */
    private fun updateAppFromPlayStore() {
        appUpdateManager =
            AppUpdateManagerFactory.create(currActivity)

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    REQUEST_CODE_UPDATE
                )
            }
        }
        // The listener is registered and unregistered straight away, so it receives no install
        // state changes.
        val listener = InstallStateUpdatedListener { }
        appUpdateManager.registerListener(listener)
        appUpdateManager.unregisterListener(listener)

    }

    /**
     * Checks again on every resume, so an immediate update that the user left while it was running
     * is shown again instead of letting them carry on.
     */
    override fun onResume() {
        super.onResume()
        appUpdateManager
            .appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // If an in-app update is already running, resume the update.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        REQUEST_CODE_UPDATE
                    )
                }
            }

    }

    companion object {

        /**
         * NEW_TASK with CLEAR_TASK makes this activity the only one in a fresh task, so back from
         * it leaves the app. The slide animation is applied to the calling activity's transition.
         */
        fun open(currActivity: Activity) {
            val i = Intent(currActivity, HomeActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            currActivity.startActivity(i)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
