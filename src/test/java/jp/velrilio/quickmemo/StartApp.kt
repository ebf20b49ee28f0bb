/*
 * Starts ReplacementServer, builds the launcher activity under Robolectric with native graphics,
 * and drains the main looper before rendering its decor view into a PNG, so posted layout and
 * callbacks show in the image.
 */
package jp.velrilio.quickmemo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import replacementserver.ReplacementServer
import java.io.File

/**
 * The README's start command, not a test (surefire leaves it out unless named with -Dtest):
 * starts the replacement server, launches the activity that the manifest marks MAIN/LAUNCHER, lets it settle and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        ReplacementServer.startOnce()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // asSubclass throws ClassCastException if the launcher class named in the manifest is not
        // an Activity.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(android.app.Activity::class.java), launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing on a view that has zero size because
        // it has not been laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, whose target folder must exist; PNG
        // ignores the quality 100.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${launch.component!!.className}; screen written to target/screenshot.png")
    }
}
