/*
 * Checks what the user sees and triggers: the full-screen preview pager, the theme cards, the menu
 * and its actions, and what Back does in each state. Results are read from view visibility and
 * from the intents the activity starts.
 */
package com.custom.theme

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class ScreenTest : AppHost() {
    private fun view(id: Int) = activity.findViewById<View>(id)

    @Test
    fun thumbnailOpensThePagerAtItsPageAndTapOrBackClosesIt() {
        serve()
        open()
        // Position 3 of the preview strip; it must already be laid out, or the !! fails.
        val thumbnail = row(0).findViewById<RecyclerView>(R.id.previews).findViewHolderForAdapterPosition(3)!!.itemView
        thumbnail.performClick()
        assertEquals(View.VISIBLE, view(R.id.over).visibility)
        assertEquals(View.INVISIBLE, view(R.id.main_layout).visibility)
        val pager = view(R.id.pager) as ViewPager
        // The pager opens on the page of the tapped thumbnail.
        assertEquals(3, pager.currentItem)
        // Lets the pager lay out its pages, so that child 0 exists.
        idle()
        pager.getChildAt(0).performClick()
        assertEquals(View.GONE, view(R.id.over).visibility)
        assertEquals(View.VISIBLE, view(R.id.main_layout).visibility)

        thumbnail.performClick()
        // With the overlay open, Back closes it and does not finish the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, view(R.id.over).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun themeCardOpensItsStorePage() {
        serve()
        open()
        // Row 1 is the newest theme, "New".
        row(1).performClick()
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.example.new", intent.dataString)
    }

    // Native graphics has no render thread to end the circular reveal; legacy graphics plays it.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun menuOpensClosesOnBackAndStartsEachIntent() {
        serve()
        open()
        row(0).findViewById<View>(R.id.menu_button).performClick()
        assertEquals(View.VISIBLE, view(R.id.menu).visibility)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // Lets the closing animation run to its end; after it the menu is INVISIBLE, not GONE.
        idle()
        assertEquals(View.INVISIBLE, view(R.id.menu).visibility)

        val app = activity.packageName
        // performClick fires even on the now-invisible menu items, so each action can be checked
        // without reopening the menu.
        view(R.id.menu_delete).performClick()
        val delete = nextStarted()
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:$app", delete.dataString)
        view(R.id.menu_rate).performClick()
        assertEquals("market://details?id=$app", nextStarted().dataString)
        view(R.id.menu_policy).performClick()
        assertEquals("https://theme-policy.example/privacy/", nextStarted().dataString)
        view(R.id.menu_share).performClick()
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent is wrapped inside the chooser's EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=$app"))
    }

    @Test
    fun backWithNothingOpenFinishes() {
        serve()
        open()
        // With neither the overlay nor the menu open, Back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
