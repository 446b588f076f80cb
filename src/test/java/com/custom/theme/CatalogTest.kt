/*
 * Checks the list after a successful load, after a failed load, and after a load that finishes
 * only once the activity has been destroyed.
 */
package com.custom.theme

import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager

import java.util.concurrent.CountDownLatch

import org.junit.Assert.assertEquals
import org.junit.Test

class CatalogTest : AppHost() {
    @Test
    fun loadedCatalogShowsThemesNewestFirstWithDownloadsAndSetsTheLauncher() {
        serve()
        open()
        val adapter = list.adapter!!
        // The header plus three cards.
        assertEquals(4, adapter.itemCount)
        assertEquals(listOf("New", "Mid", "Old"), (1..3).map {
            assertEquals(2, adapter.getItemViewType(it))
            row(it).findViewById<TextView>(R.id.name).text.toString()
        })
        // A card takes a single span of the grid.
        assertEquals(1, (list.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(1))
        assertEquals("1234 downloads", row(0).findViewById<TextView>(R.id.downloads).text.toString())
        assertEquals("com.example.launcher", AppManager.PACKAGE)
        assertEquals("com.example.launcher.Apply", AppManager.CLASS)
    }

    @Test
    fun failedLoadRemovesTheLoadingRow() {
        serve(status = 500)
        open()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(1, list.childCount)
        // After a failure the header still shows a count; the test expects 500, not the catalog's
        // 1234.
        assertEquals("500 downloads", row(0).findViewById<TextView>(R.id.downloads).text.toString())
    }

    @Test
    fun loadFinishingAfterDestroyChangesNothing() {
        val late = CountDownLatch(1)
        // The server holds its answer until the latch opens, so the load is still running when the
        // activity is destroyed.
        serve { late.await() }
        start()
        controller.pause().stop().destroy()
        late.countDown()
        // PACKAGE is set, which shows the worker has parsed the catalog; the sleep and idle then
        // let the posted onLoaded run.
        idleUntil { AppManager.PACKAGE == "com.example.launcher" }
        Thread.sleep(100)
        idle()
        // Still the header and the loading row: the late result did not reach the adapter.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(1, list.adapter!!.getItemViewType(1))
    }
}
