/*
 * Starts WellcomeActivity against a fresh PanoServer in different preference states. Without
 * FIRSTENTER, the agreement dialog appears: its positive button sets FIRSTENTER to 1, and its
 * neutral button closes the activity. With FIRSTENTER set to 1, the screen moves on to
 * MainActivity by timer or jump button, and the tests check the stored token against the server
 * and an image preloaded through Glide. The preferences read here come from MyPrefsFile, which the
 * activity itself writes.
 */
package com.solvivo

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import com.bumptech.glide.Glide
import com.solvivo.Activity.WellcomeActivity
import java.io.File
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    private lateinit var server: stubserver.PanoServer
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0)

    @Before
    fun setUp() {
        server = Backend.fresh()
    }

    @Test
    fun firstStartShowsAgreementAndAgreeingStoresFirstEnter() {
        val activity = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // FIRSTENTER reads 1 once the user agrees.
        assertEquals("1", activity.FIRSTENTER)
        activity.findViewById<Button>(R.id.jump_btn).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun decliningTheAgreementCloses() {
        val activity = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        // Declining leaves FIRSTENTER null.
        assertNull(activity.FIRSTENTER)
    }

    /** A later start goes on after 2 s, keeps an accepted token and has preloaded the first pick's background. */
    @Test
    fun laterStartGoesToMainAfterTwoSeconds() {
        // Clears the Glide singleton, so this start begins with a new instance.
        Glide.tearDown()
        server.tokens["good"] = 1
        prefs.edit().putString("FIRSTENTER", "1").putString("token", "good").commit()
        val start = System.currentTimeMillis()
        val activity = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        Backend.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // At least 2000 ms must pass between building the activity and MainActivity being started.
        assertTrue(System.currentTimeMillis() - start >= 2000)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // A token the server knows is kept. refusedTokenIsCleared shows that an unknown one
        // becomes an empty string.
        assertEquals("good", prefs.getString("token", null))
        // Glide's disk cache holds the source bytes of pick 11's background
        val cache = File(activity.cacheDir, "image_manager_disk_cache")
        // Files ending in .0 in Glide's disk cache must match pano_5.jpg byte for byte.
        Backend.waitFor { cache.listFiles()?.any { it.name.endsWith(".0") } == true }
        assertArrayEquals(File("stubs/server/images/pano_5.jpg").readBytes(), cache.listFiles()!!.first { it.name.endsWith(".0") }.readBytes())
    }

    @Test
    fun jumpBeforeTheTimerOpensOneMain() {
        prefs.edit().putString("FIRSTENTER", "1").commit()
        val activity = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.jump_btn).performClick()
        // Sleeping past the 2 s timer checks that the jump and the timer together start only one
        // activity, so the second read is null.
        Thread.sleep(2300)
        ShadowLooper.idleMainLooper()
        assertNotNull(shadowOf(activity).nextStartedActivity)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pickReplyWithoutDataStillGoesToMain() {
        prefs.edit().putString("FIRSTENTER", "1").commit()
        lateinit var activity: WellcomeActivity
        // A pick reply with code 2 and no data must still lead on to MainActivity.
        Backend.replying("/searchpano", """{"code":2,"msg":"失败"}""") {
            activity = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        }
        Backend.waitFor { shadowOf(activity).nextStartedActivity != null }
    }

    @Test
    fun refusedTokenIsCleared() {
        prefs.edit().putString("FIRSTENTER", "1").putString("token", "stale").commit()
        val activity = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        Backend.waitFor { prefs.getString("token", null) == "" }
        Backend.waitFor { shadowOf(activity).nextStartedActivity != null }
    }
}
