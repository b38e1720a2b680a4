package com.solvivo

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.solvivo.Activity.WellcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * The start, as a user makes it: plays the host's part only. It starts the backend stand-in,
 * launches the launcher screen, agrees to the terms, starts again and follows the app to the home
 * feed, writing a screenshot of each screen to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("backend stand-in at " + Backend.fresh().url())
        val first = Robolectric.buildActivity(WellcomeActivity::class.java).setup()
        screenshot(first.get(), "1-welcome")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        first.pause().stop().destroy()

        val welcome = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        Backend.waitFor { shadowOf(welcome).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        Backend.waitFor { (main.findViewById<ViewPager2>(R.id.vp)?.getChildAt(0) as RecyclerView?)?.childCount ?: 0 > 0 }
        screenshot(main, "2-home")
    }

    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        FileOutputStream("target/screens/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screens/$name.png")
    }
}
