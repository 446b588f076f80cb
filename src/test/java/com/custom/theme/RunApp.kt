/*
 * Renders the screen rather than asserting anything. No serve call is made, so the catalog load
 * fails unless something else answers on the port. The run waits for the blur image, then draws
 * the whole window into a PNG.
 */
package com.custom.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView

import java.io.File

import org.junit.Test

/** Opens the app under Robolectric, the host, and writes its window to target/screen.png. */
class RunApp : AppHost() {
    @Test
    fun run() {
        open()
        idleUntil { activity.findViewById<ImageView>(R.id.blur).drawable != null }
        val window = activity.window.decorView
        // The size comes from the laid-out window, which follows the w480dp-h1000dp qualifiers.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
