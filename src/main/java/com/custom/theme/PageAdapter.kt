/*
 * Shows the screenshots as full-size swipeable pages, one per entry in PreviewAdapter.screens.
 * Each page is inflated, added to the pager and filled from assets by Picasso, and a tap on a page
 * calls appManager.onClose.
 */
package com.custom.theme

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

class PageAdapter(val appManager: AppManager) : PagerAdapter() {
    private val inflater = appManager.activity.layoutInflater

    /**
     * instantiateItem returns the page view itself as its key, so a view matches only its own key.
     */
    override fun isViewFromObject(view: View, obj: Any) = (view == obj)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.preview_full, container, false)
        // The container must hold the page before it is returned, and destroyItem removes that
        // same view.
        container.addView(view)
        val preview = view.findViewById<FullPreview>(R.id.preview)
        Picasso.get().load("file:///android_asset/res/${PreviewAdapter.screens[position]}").into(preview)
        view.setOnClickListener { appManager.onClose() }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) =
        container.removeView(obj as View)

    override fun getCount() = PreviewAdapter.screens.size
}
