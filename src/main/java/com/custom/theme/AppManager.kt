/*
 * Runs one theme-browsing screen for a host Activity. create inflates the layout, wires the menu,
 * pager, blurred backgrounds and a two-column grid, decides from stored timestamps whether a
 * rating prompt is due, and then starts ThemeManager.load. onLoaded and onError take the load's
 * outcome and do nothing once destroy has run. apply starts the external app named by the
 * companion's PACKAGE and CLASS, or shows a dialog explaining why it cannot. Timestamps and counts
 * that persist between launches live in the "Application_Preferences" shared preferences.
 */
package com.custom.theme

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.squareup.picasso.Picasso
import com.startapp.sdk.adsbase.StartAppAd
import jp.wasabeef.picasso.transformations.BlurTransformation

/**
 * create must run before any other method, because every lateinit view and the adapter are
 * assigned there and reading them earlier throws.
 */
class AppManager(val activity: Activity) {
    private lateinit var frameOverlay: FrameLayout
    private lateinit var pager: ViewPager
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ThemeAdapter
    /**
     * Set once in create and cleared by showReviewAlert, so the rating dialog appears at most once
     * per create.
     */
    private var shouldShowRate: Boolean = false
    private lateinit var mainLayout: View
    private lateinit var menuLayout: FrameLayout
    private lateinit var close: ImageButton
    /**
     * Set by destroy; onLoaded, onError and showReviewAlert return early once it is true.
     */
    private var destroyed = false
    /**
     * Holds 500 until onLoaded replaces it with the reported count.
     */
    internal var dlcount = 500

    fun create(savedInstanceState: Bundle?) {
        activity.setContentView(R.layout.layout)

        recyclerView = activity.findViewById(R.id.recycler_view) as RecyclerView

        frameOverlay = activity.findViewById(R.id.over) as FrameLayout
        pager = activity.findViewById(R.id.pager) as ViewPager
        mainLayout = activity.findViewById(R.id.main_layout)
        menuLayout = activity.findViewById(R.id.menu) as FrameLayout
        close = activity.findViewById(R.id.close) as ImageButton

        // The menu views only exist after setContentView, so loadMenu has to follow it.
        loadMenu()

        pager.setAdapter(PageAdapter(this))
        adapter = ThemeAdapter(this)

        // Closing passes the close button as the view whose centre the shrinking reveal converges
        // on.
        close.setOnClickListener { view -> openMenuLayout(view, false) }

        val bg = activity.findViewById(R.id.blur) as ImageView
        val bg2 = activity.findViewById(R.id.blur_menu) as ImageView

        val picasso = Picasso.get()
        // The same asset is blurred twice, once for the main background and once for the menu
        // background at 0.9 alpha.
        picasso.load("file:///android_asset/res/cover.webp").transform(BlurTransformation(activity)).into(bg)
        bg2.setAlpha(0.9f)
        picasso.load("file:///android_asset/res/cover.webp").transform(BlurTransformation(activity)).into(bg2)


        val manager = GridLayoutManager(activity, 2)
        manager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Items of view type 2 take one of the two columns, so two share a row; every
                // other type spans the full width.
                return if (adapter.getItemViewType(position) == 2) 1 else 2
            }
        })

        recyclerView.setLayoutManager(manager)
        recyclerView.setAdapter(adapter)

        // Decide whether the rating popup should be shown after loading
        val preferences = activity.getSharedPreferences("Application_Preferences", Context.MODE_PRIVATE)
        // On a fresh install all values default to 0, and 0 > 0 is false, so no prompt is armed
        // until a theme has been applied at least once.
        val themeApplyMillis = preferences.getLong("THEME_APPLY_MILLIS", 0)
        val rateMillis = preferences.getLong("RATE_MILLIS", 0)
        val popupTime = preferences.getLong("POPUP_TIME", 0)
        val rateCount = preferences.getInt("RATE_COUNT", 0)

        if (themeApplyMillis > popupTime) {
            // Up to three ratings the wait is 15 minutes (900,000 ms); after that it grows with
            // the count, e.g. rateCount 4 gives 4 * 5 * 3,600,000 = 72,000,000 ms, or 20 hours.
            val timeout = if (rateCount > 3) rateCount * 5 * 3600000L else 15 * 60 * 1000.toLong()
            // Both the rating timeout and five minutes (300,000 ms) since the last popup must have
            // passed.
            shouldShowRate = System.currentTimeMillis() - rateMillis > timeout && System.currentTimeMillis() - popupTime > 300000
        }

        // Loading starts only after shouldShowRate is decided, because onLoaded reads it.
        ThemeManager.load(this)
    }

    fun openMenuLayout(fab: View, show: Boolean) {
        // Circular reveal needs Lollipop, so older versions just toggle visibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            menuLayout.setVisibility(if (show) View.VISIBLE else View.INVISIBLE)
        } else {
            //we need to calculate the finalRadius for circular reveal
            val finalRadius: Float
            var width = menuLayout.width.toDouble()
            var height = menuLayout.height.toDouble()
            // Before the first layout pass the menu reports zero size, so the screen size is used
            // instead.
            if (width == 0.0 || height == 0.0) {
                val resources = activity.resources
                val displayMetrics = resources.displayMetrics
                width = displayMetrics.widthPixels.toDouble()
                height = displayMetrics.heightPixels.toDouble()
            }

            // The diagonal is long enough for the circle to cover the whole layout from any centre
            // inside it; a 1080 x 1920 layout gives about 2203 px.
            finalRadius = Math.hypot(width, height).toFloat()

            // get the coordinates for circular reveal view animation
            val cx = (fab.x + fab.width / 2).toInt()
            val cy = (fab.y + fab.height / 2).toInt()
            val anim: Animator
            if (show) {
                //make animator center from the click point to the layout

                anim = ViewAnimationUtils.createCircularReveal(menuLayout, cx, cy, 0f, finalRadius)
                //to show view before starting animation
                menuLayout.visibility = View.VISIBLE
            } else {

                anim = ViewAnimationUtils.createCircularReveal(menuLayout, cx, cy, finalRadius, 0f)
                // hide the menu once the closing animation is done
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        menuLayout.visibility = View.INVISIBLE
                    }
                })
            }
            // Opening and closing both last 400 ms.
            anim.duration = 400
            anim.start()
        }
    }

    private fun loadMenu() {

        // Asks the system to uninstall this app; any failure to start the activity is swallowed
        // and the click does nothing.
        activity.findViewById<View>(R.id.menu_delete).setOnClickListener(View.OnClickListener {
            try {
                activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.packageName)))
            } catch (e: Exception) {

            }
        })

        // Unlike the rating dialog, this path leaves RATE_MILLIS and RATE_COUNT untouched.
        activity.findViewById<View>(R.id.menu_rate).setOnClickListener(View.OnClickListener {
            playStore(activity.packageName)
        })

        activity.findViewById<View>(R.id.menu_policy).setOnClickListener(View.OnClickListener {
            try {
                activity
                        .startActivity(
                                Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://theme-policy.example/privacy/")
                                )
                        )
            } catch (e: Exception) {

            }
        })
        activity.findViewById<View>(R.id.menu_share).setOnClickListener(View.OnClickListener {
            try {
                // The share text is formatted with a store web link built from this app's package
                // name.
                val share_message = activity.getString(
                        R.string.share_message_text, "https://play.google.com/store/apps/details?id=" + activity.packageName
                )
                activity
                        .startActivity(
                                Intent
                                        .createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                                                .putExtra(Intent.EXTRA_TEXT, share_message), "Share...")
                        )
            } catch (e: Exception) {

            }
        })
    }

    /**
     * Stores the count and hands the list to the adapter, then shows the rating prompt if create
     * armed it.
     */
    fun onLoaded(list: List<Theme>, dl_count: Int) {
        if (destroyed) {
            return
        }

        dlcount = dl_count

        adapter.set(list)
        if (shouldShowRate) {
            showReviewAlert()
        }
    }

    /**
     * Only the adapter's loading state is cleared; a retry comes from apply's dialog through
     * reload.
     */
    fun onError() {
        if (destroyed) {
            return
        }

        adapter.setLoading(false)
        adapter.notifyDataSetChanged()
    }

    /**
     * Called from the retry button of the no-connection dialog in apply.
     */
    private fun reload() {
        ThemeManager.load(this)
    }

    /**
     * Three cases: PACKAGE blank, PACKAGE named but not installed, or installed and launchable.
     */
    internal fun apply() {
        if (PACKAGE.isNullOrBlank()) {

            // A blank PACKAGE while connected gets a plain error with no retry; without a
            // connection the user is offered a reload.
            if (isNetworkConnected(activity.applicationContext)) {

                AlertDialog.Builder(activity)
                        .setTitle(R.string.title_error_no_internet_text)
                        .setMessage(R.string.message_error_no_internet_text_2)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show()

            } else {

                AlertDialog.Builder(activity)
                        .setTitle(R.string.title_error_no_internet_text)
                        .setMessage(R.string.message_error_no_internet_text)
                        .setPositiveButton(
                                R.string.positive_btn_error_no_internet_text,
                                { dialog, _ -> reload() })
                        .setNegativeButton(
                                R.string.negative_btn_error_no_internet_text,
                                null
                        ).create().show()

            }

        } else if (isInstalled(activity, PACKAGE!!)) {

            // Launches the explicit class in PACKAGE and passes this app's package name as the
            // "package" extra. THEME_APPLY_MILLIS is written only if startActivity returns, and
            // create later compares it with POPUP_TIME to arm the rating prompt. A null CLASS or a
            // failed launch ends in the empty catch.
            try {
                val launchIntent = Intent(Intent.ACTION_VIEW)
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                launchIntent.setClassName(PACKAGE!!, CLASS!!)
                launchIntent.putExtra("package", activity.packageName)
                activity
                        .startActivity(launchIntent)
                activity
                        .getSharedPreferences("Application_Preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("THEME_APPLY_MILLIS", System.currentTimeMillis())
                        .apply()
            } catch (e: Exception) {

            }

        } else {

            // The package is copied now, so the dialog's button opens the store for the value
            // PACKAGE held when the dialog was built.
            val mPackage = PACKAGE!!
            AlertDialog.Builder(activity)
                    .setTitle(R.string.title_error_no_app_found)
                    .setMessage(R.string.message_error_no_app_found)
                    .setPositiveButton(
                            R.string.positive_btn_error_no_app_found,
                            { dialog, _ -> playStore(mPackage) })
                    .setNegativeButton(
                            R.string.negative_btn_error_no_app_found,
                            null
                    )
                    .create().show()

        }
    }

    /**
     * The open menu is handled first, then the full preview; false lets the caller run the default
     * back behaviour.
     */
    fun backPressed(): Boolean {
        if (menuLayout.visibility == View.VISIBLE) {
            // Runs the close listener, which animates the menu shut.
            close.performClick()
            // Also passes the back press to the ad library's onBackPressed hook.
            StartAppAd.onBackPressed(activity)
            return true
        }

        if (frameOverlay.visibility == View.VISIBLE) {
            frameOverlay.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
            return true
        }

        return false
    }

    fun destroy() {
        destroyed = true
    }

    /**
     * Ignored while the preview overlay is already showing, so the pager position is set only when
     * opening.
     */
    fun fullPreview(position: Int) {
        if (frameOverlay.visibility != View.VISIBLE) {

            frameOverlay.visibility = View.VISIBLE
            mainLayout.visibility = View.INVISIBLE
            pager.currentItem = position
        }
    }

    fun onClose() {
        if (frameOverlay.visibility == View.VISIBLE) {
            frameOverlay.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
        }
    }

    /**
     * The flag is cleared and POPUP_TIME stored before showing, so a dismissed dialog still
     * counts. The next prompt then needs a newer theme apply, because create requires
     * THEME_APPLY_MILLIS > POPUP_TIME.
     */
    private fun showReviewAlert() {
        shouldShowRate = false

        activity.getSharedPreferences("Application_Preferences", Context.MODE_PRIVATE)
                .edit()
                .putLong("POPUP_TIME", System.currentTimeMillis())
                .apply()
        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.title_rating_dialog_text)
                .setMessage(R.string.message_rating_dialog_text)
                .setPositiveButton(R.string.positive_btn_rating_dialog_text, { dialog, _ -> rateFromPopup() })
                .setNegativeButton(R.string.negative_btn_rating_dialog_text, null)
                .create()
        // destroy may have run after onLoaded started, so it is checked again before showing.
        if (destroyed) {
            return
        }

        // Posting the show through runOnUiThread lets this run from any thread.
        activity
                .runOnUiThread { dialog.show() }
    }

    /**
     * Each rating from the popup bumps RATE_COUNT, which past three lengthens the wait computed in
     * create.
     */
    private fun rateFromPopup() {
        val preferences = activity.getSharedPreferences("Application_Preferences", Context.MODE_PRIVATE)

        preferences.edit()
                .putLong("RATE_MILLIS", System.currentTimeMillis())
                .putInt("RATE_COUNT", preferences.getInt("RATE_COUNT", 0) + 1)
                .apply()

        playStore(activity.packageName)
    }

    /**
     * The store-app URI is tried first; if no activity handles it, the web page is opened, and a
     * failure there is not caught.
     */
    internal fun playStore(appPackageName: String) {
        try {
            activity
                    .startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$appPackageName")
                            )
                    )
        } catch (e: Exception) {
            activity
                    .startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                            )
                    )
        }

    }

    companion object {

        /**
         * Shared by every instance; the empty default sends apply to its blank-package branch.
         */
        internal var PACKAGE: String? = ""
        internal var CLASS: String? = ""

        /**
         * Returns false both when the package is missing and when it is installed but disabled.
         */
        fun isInstalled(context: Context, packageName: String): Boolean {
            return try {
                context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).enabled
            } catch (e: Exception) {
                false
            }

        }

        /**
         * Returns true only when there is an active network that reports itself connected; any
         * exception counts as offline.
         */
        fun isNetworkConnected(context: Context): Boolean {
            return try {
                val cm = context
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (cm.activeNetworkInfo != null) {
                    val ni = cm.activeNetworkInfo
                    ni.isConnected
                } else
                    false
            } catch (exp: Exception) {
                false
            }

        }
    }
}
