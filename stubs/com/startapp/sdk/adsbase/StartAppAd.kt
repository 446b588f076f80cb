// Stand-in for the StartApp ad SDK, which no registry serves: only the member the app calls.
// It shows no ad; Back goes on as the app decides.
package com.startapp.sdk.adsbase

import android.app.Activity

object StartAppAd {
    fun onBackPressed(activity: Activity) {}
}
