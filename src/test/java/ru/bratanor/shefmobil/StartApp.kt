/*
 * Launches the app with station extras taken from -D system properties, waits for the network
 * while idling the main looper, then draws the activity's window into a bitmap and writes it as a
 * PNG.
 */
package ru.bratanor.shefmobil

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/** Starts the app with a station from -D properties and draws its screen to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // A property that is not set becomes a null extra, whose key still counts for
        // MainActivity's hasExtra check.
        for (key in listOf("address", "stationId", "apiKey", "service")) intent.putExtra(key, System.getProperty(key))
        val view = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().window.decorView
        // About 2 s (40 × 50 ms) of real time for the worker thread's calls, with the main looper
        // idled so their results reach the views.
        repeat(40) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The decor view already has its size from setup(); NATIVE graphics mode makes the drawing
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and writing fails if "target" does not
        // exist.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
