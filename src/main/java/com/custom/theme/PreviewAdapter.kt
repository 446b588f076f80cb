/*
 * Lists the screenshots as thumbnails, each loaded from assets by Picasso. A tap passes its index
 * to appManager.fullPreview. The shared screens list lets PageAdapter use the same index for the
 * same image.
 */
package com.custom.theme

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class PreviewAdapter(private val appManager: AppManager) : RecyclerView.Adapter<PreviewAdapter.Companion.Holder>() {
    companion object {
        /**
         * Each name is resolved under android_asset/res, and the list order sets the position that
         * both adapters use.
         */
        val screens = listOf(
            "screen_1.webp",
            "screen_2.webp",
            "screen_3.webp",
            "screen_4.webp",
            "screen_5.webp"
        )

        open class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val preview = view.findViewById<Preview>(R.id.preview)!!
        }
    }

    private val inflater = appManager.activity.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.preview, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = screens.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        Picasso.get().load("file:///android_asset/res/${screens[position]}")
            .into(holder.preview)
        // The listener is set again on each bind, so a recycled holder reports the position it now
        // shows.
        holder.itemView.setOnClickListener { appManager.fullPreview(position) }
    }
}
