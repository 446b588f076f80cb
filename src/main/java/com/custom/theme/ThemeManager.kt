/*
 * Fetches the catalog on a plain background thread, parses it completely, and only then posts one
 * result back to AppManager on the UI thread.
 */
package com.custom.theme

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object ThemeManager {
    /**
     * Fetches the catalog named by the catalog_url setting off the UI thread, sets the launcher
     * target and hands the themes to [AppManager.onLoaded]; any failure calls
     * [AppManager.onError]. Both callbacks run on the UI thread.
     */
    fun load(appManager: AppManager) {
        val activity = appManager.activity
        val url = activity.getString(R.string.catalog_url)
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // disconnect runs in finally, so the connection is released even when the read
                // fails; for an error status such as 500, getInputStream throws and control falls
                // through to onError.
                val json = try {
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    connection.disconnect()
                }
                val items = json.getJSONArray("themes")
                val themes = (0 until items.length()).map {
                    val item = items.getJSONObject(it)
                    Theme(item.getString("name"), item.getString("package"), item.getString("image"), item.getLong("time"))
                }
                val downloads = json.getInt("downloads")
                // These are written on the worker thread before onLoaded is posted, so they are
                // already set when it runs; CatalogTest relies on this even after the activity is
                // destroyed.
                AppManager.PACKAGE = json.getString("package")
                AppManager.CLASS = json.getString("class")
                activity.runOnUiThread { appManager.onLoaded(themes, downloads) }
            } catch (e: Exception) {
                activity.runOnUiThread { appManager.onError() }
            }
        }.start()
    }
}
