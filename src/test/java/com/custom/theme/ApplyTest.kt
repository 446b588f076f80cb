/*
 * Drives the Apply button and the rating popup. Results are checked through started intents, the
 * latest AlertDialog and the app's preferences. Every test seeds the server and the preferences
 * before open, because the app reads them during start-up.
 */
package com.custom.theme

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ApplyTest : AppHost() {
    /**
     * The same preferences file the app writes, read through the application context.
     */
    private val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("Application_Preferences", Context.MODE_PRIVATE)

    private fun apply() {
        row(0).findViewById<View>(R.id.apply).performClick()
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun install(name: String) {
        // Registers the package with Robolectric's package manager, so the app's lookup finds the
        // launcher as installed and enabled.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true }
        })
    }

    @Test
    fun installedLauncherIsStartedWithThisThemeAndTheTimeStored() {
        serve()
        open()
        install("com.example.launcher")
        apply()
        val intent = nextStarted()
        // The component is built from the catalog's "package" and "class".
        assertEquals("com.example.launcher/com.example.launcher.Apply", intent.component!!.flattenToString())
        assertEquals(activity.packageName, intent.getStringExtra("package"))
        assertTrue(prefs.getLong("THEME_APPLY_MILLIS", 0) > 0)
    }

    @Test
    fun missingLauncherOffersItsStorePage() {
        serve()
        open()
        apply()
        // The launcher is not installed, so Apply starts nothing and shows the dialog instead.
        assertNull(nextStarted())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=com.example.launcher", nextStarted().dataString)
    }

    @Test
    fun noTargetOnlineShowsOnlyOk() {
        // The load fails, so PACKAGE and CLASS keep the values stop reset them to.
        serve(status = 500)
        open()
        apply()
        assertTrue(dialog().isShowing)
        // While online, the dialog hides its negative button and offers only OK.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun noTargetOfflineRetryLoadsTheCatalogAgain() {
        serve(status = 500)
        open()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // With no active network the app sees itself as offline, and the positive button then
        // retries the load; a count of 2 requests proves the second fetch reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        apply()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { requests.get() == 2 }
    }

    /** A theme was applied just before the app opens. */
    private fun applied(): SharedPreferences.Editor =
        prefs.edit().putLong("THEME_APPLY_MILLIS", System.currentTimeMillis())

    @Test
    fun ratingPopupShowsAfterApplyAndRateIsCounted() {
        // This apply() is SharedPreferences.Editor.apply, not the helper that taps the Apply
        // button.
        applied().apply()
        serve()
        open()
        assertTrue(dialog().isShowing)
        assertTrue(prefs.getLong("POPUP_TIME", 0) > 0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs.getLong("RATE_MILLIS", 0) > 0)
        assertEquals(1, prefs.getInt("RATE_COUNT", 0))
        assertEquals("market://details?id=${activity.packageName}", nextStarted().dataString)
    }

    @Test
    fun ratingPopupWaitsTwentyHoursAfterFourRatings() {
        // The last rating was 10 × 3,600,000 ms, or ten hours, ago, with four ratings counted; the
        // test expects no popup yet.
        applied().putLong("RATE_MILLIS", System.currentTimeMillis() - 10 * 3600000L)
            .putInt("RATE_COUNT", 4).apply()
        serve()
        open()
        assertNull(dialog())
    }
}
