/*
 * Holds launchEntryScreen, which AppTest also calls to reach the entry screen, and a start run
 * that draws that screen's decor view into an ARGB bitmap and saves it as a lossless PNG. NATIVE
 * graphics mode lets the Canvas draw real pixels.
 */
package com.lorveto.furni

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, not a test: Robolectric is the Android host here. It resolves the package's
 * MAIN/LAUNCHER activity from the manifest, launches it under the manifest's application as
 * Android would and writes a picture of its screen to target/start.png.
 * Run by `mvn test -Dtest=Start`; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val view = launchEntryScreen().window.decorView
        // setup() has already run layout, so the decor view has its size; createBitmap throws if
        // either side is zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Entry screen: $file")
    }

    companion object {
        /** Launches the activity that the package's launcher intent names, as Android would. */
        fun launchEntryScreen(): Activity {
            val app = RuntimeEnvironment.getApplication()
            // The !! makes a manifest without a launcher activity fail here, with a
            // NullPointerException.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            // Passing the launch intent gives the activity the same getIntent() it would have when
            // started from the launcher.
            return Robolectric.buildActivity(activityClass, intent).setup().get()
        }
    }
}
