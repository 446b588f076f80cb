/*
 * Base class for the Robolectric tests. A test first calls serve to start a real HTTP server that
 * answers /catalog.json with CATALOG, then calls start or open to build LauncherActivity. The
 * catalog arrives on a real background thread, so the helpers advance the paused main looper step
 * by step until a condition holds. stop runs after each test and resets AppManager's static
 * launcher target, so one test's catalog never carries over into the next.
 */
package com.custom.theme

import android.os.Looper
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.custom.theme.moon.night.LauncherActivity
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Does the host's part, as an Android device would: installs Picasso's provider, which
 * Robolectric leaves out, opens LauncherActivity and runs its main looper. The catalog server
 * stand-in is served on the catalog_url port.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1000dp")
abstract class AppHost {
    companion object {
        /**
         * The times are listed out of order (1000, 3000, 2000) so that tests can check the
         * sorting; the downloads figure and the launcher package and class are the values the
         * tests assert.
         */
        const val CATALOG = """{"package": "com.example.launcher", "class": "com.example.launcher.Apply",
            "downloads": 1234, "themes": [
            {"name": "Old", "package": "com.example.old", "image": "http://localhost:8765/old.webp", "time": 1000},
            {"name": "New", "package": "com.example.new", "image": "http://localhost:8765/new.webp", "time": 3000},
            {"name": "Mid", "package": "com.example.mid", "image": "http://localhost:8765/mid.webp", "time": 2000}]}"""
    }

    private var server: HttpServer? = null
    val requests = AtomicInteger()
    lateinit var controller: ActivityController<LauncherActivity>
    val activity get() = controller.get()
    val list get() = activity.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * With status 500 the body is still sent, but the client treats it as a failure. answer runs
     * on the server's thread before the reply, so a test can hold the response back.
     */
    fun serve(status: Int = 200, answer: () -> Unit = {}) {
        server = HttpServer.create(InetSocketAddress("localhost", 8765), 0).apply {
            createContext("/catalog.json") {
                answer()
                val bytes = CATALOG.toByteArray()
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.use { out -> out.write(bytes) }
                // Incremented after the body is written, so this counts completed answers.
                requests.incrementAndGet()
            }
            start()
        }
    }

    @After
    fun stop() {
        server?.stop(0)
        // These are static and outlive the activity, so they must be reset for each test.
        AppManager.PACKAGE = ""
        AppManager.CLASS = ""
    }

    fun start() {
        // Must come before the activity is built, because binding cards calls Picasso.get().
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
    }

    /** Opens the app and runs it until the catalog load has called back. */
    fun open() {
        start()
        // Returns once position 1 is no longer the loading row, meaning the catalog arrived, or
        // once only the header is left, meaning the load failed.
        idleUntil { list.adapter!!.getItemViewType(1) != 1 || list.adapter!!.itemCount == 1 }
    }

    /**
     * At most 100 rounds of 100 ms of looper time plus a 20 ms real sleep, which gives the worker
     * thread real time to finish; that is about 2 s of real time and 10 s of looper time before it
     * fails.
     */
    fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Half a second of looper time, enough for posted runnables and short animations.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * The !! fails if the row has not been laid out yet.
     */
    fun row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Robolectric removes the intent it returns, so each call gives the next started activity, or
     * null when there is none.
     */
    fun nextStarted() = shadowOf(activity).nextStartedActivity
}
