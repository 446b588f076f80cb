/*
 * Feeds the main RecyclerView. Position 0 is always the header, and the rows after it are either
 * one loading row or one card per theme. set() sorts the list, clears the loading flag and
 * refreshes the whole list. The header wires its horizontal preview strip and its Apply and menu
 * buttons once, when it is created, but rewrites the download count from appManager.dlcount on
 * every bind. Cards load their picture with Picasso and open the theme's store page when tapped.
 */
package com.custom.theme

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

/**
 * The main list: the header (view type 0) with previews, Apply, the menu button and the download
 * count; then a loading row (type 1) until the catalog is in, or a card per theme (type 2).
 */
class ThemeAdapter(private val appManager: AppManager) : RecyclerView.Adapter<ThemeAdapter.Companion.Holder>() {
    companion object {
        /**
         * Holds nothing of its own, so every bind looks its views up by id.
         */
        class Holder(view: View) : RecyclerView.ViewHolder(view)
    }

    private val inflater = appManager.activity.layoutInflater
    private var themes = listOf<Theme>()
    /**
     * Starts true, so the first layout shows the loading row before any catalog arrives.
     */
    private var loading = true

    fun set(list: List<Theme>) {
        // sortedWith returns a new list and leaves the caller's list as it was; CatalogTest
        // expects times 3000, 2000 and 1000 to come out as New, Mid and Old.
        themes = list.sortedWith(ThemeTimeDescendingComparator())
        setLoading(false)
        notifyDataSetChanged()
    }

    /**
     * Only stores the flag and does not notify, yet it changes getItemCount, so a caller other
     * than set must refresh the list itself.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * While loading there are 2 rows; after three themes are loaded there are 4; with no themes
     * and no loading there is 1, the header alone.
     */
    override fun getItemCount() = 1 + if (loading) 1 else themes.size

    /**
     * Position 0 is the header whatever the state; while loading, every other position reports
     * type 1.
     */
    override fun getItemViewType(position: Int) = if (position == 0) 0 else if (loading) 1 else 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = when (viewType) {
            0 -> R.layout.header
            1 -> R.layout.loading
            else -> R.layout.theme
        }
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(layout, parent, false)
        if (viewType == 0) {
            val previews = view.findViewById<RecyclerView>(R.id.previews)
            previews.layoutManager = LinearLayoutManager(appManager.activity, LinearLayoutManager.HORIZONTAL, false)
            previews.adapter = PreviewAdapter(appManager)
            view.findViewById<View>(R.id.apply).setOnClickListener { appManager.apply() }
            view.findViewById<View>(R.id.menu_button).setOnClickListener { appManager.openMenuLayout(it, true) }
        }
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        when (getItemViewType(position)) {
            // Re-binding position 0 picks up a changed dlcount; in the tests 1234 shows as "1234
            // downloads".
            0 -> view.findViewById<TextView>(R.id.downloads).text =
                appManager.activity.getString(R.string.downloads, appManager.dlcount)
            2 -> {
                // Subtracts the header, so position 1 shows themes[0], the newest.
                val theme = themes[position - 1]
                view.findViewById<TextView>(R.id.name).text = theme.name
                Picasso.get().load(theme.image).into(view.findViewById<ImageView>(R.id.image))
                // The listener captures this bind's theme, so a recycled card is pointed at its
                // new theme on every bind.
                view.setOnClickListener { appManager.playStore(theme.packageName) }
            }
        }
    }
}
