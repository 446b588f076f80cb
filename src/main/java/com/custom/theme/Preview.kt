package com.custom.theme

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** A preview thumbnail in the header (layout preview). */
class Preview(context: Context, attrs: AttributeSet?) : ImageView(context, attrs)

/** A full-screen preview page in the pager (layout preview_full). */
class FullPreview(context: Context, attrs: AttributeSet?) : ImageView(context, attrs)
