/*
 * Covers the Me tab of MainActivity against a fresh PanoServer. openMe can plant a token for user
 * 1 in both the server's token map and the MyPrefsFile preferences; it then builds MainActivity
 * and selects the user tab. Tests read the profile texts, the shared works/collections
 * RecyclerView and the LoginFragment card. The tab helper and explicit lifecycle calls simulate
 * leaving and coming back. Several tests hold synchronized(server) while driving the activity,
 * then sleep and idle the main looper so late answers get a chance to run before the checks.
 */
package com.solvivo

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.core.FoldableRequestInterceptor
import com.github.kittinunf.fuel.core.FuelManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solvivo.Activity.InfosEditActivity
import com.solvivo.Activity.ManagerActivity
import com.solvivo.Activity.RegisterActivity
import com.solvivo.Activity.UserSettingsActivity
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.PanoServer

@RunWith(RobolectricTestRunner::class)
class UserTest {
    lateinit var server: PanoServer
    /**
     * Kept so tests can drive the lifecycle of the activity openMe built.
     */
    lateinit var main: ActivityController<MainActivity>
    /**
     * Fetched through the application on each use, so values the activity has written are seen.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0)

    @Before fun setUp() { server = Backend.fresh() }

    private fun openMe(token: String? = null): MainActivity {
        if (token != null) {
            // The token maps to user id 1 on the server. Without a token nothing is written, and
            // Me shows the login card.
            server.tokens[token] = 1
            prefs.edit().putString("token", token).putString("name", "山水摄影").putString("avatar", server.url() + "/files/avatar_1.png").commit()
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // tab also idles the main looper after selecting the user tab.
        return main.get().apply { tab(R.id.navigation_user) }
    }

    private fun MainActivity.tab(vararg ids: Int) {
        // Ids are selected in order, so a home-then-user pair makes Me be shown anew.
        for (id in ids) findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        // One idle after all selections runs the work the selections posted.
        ShadowLooper.idleMainLooper()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Null while no LoginFragment is attached, which the tests read as the logged-in state.
     */
    private fun MainActivity.card() = supportFragmentManager.fragments.firstOrNull { it is LoginFragment }

    private fun MainActivity.opens(id: Int, screen: Class<*>) {
        findViewById<View>(id).performClick()
        // nextStartedActivity also removes the intent it returns, so consecutive opens calls each
        // check only their own click.
        assertEquals(screen.name, shadowOf(this).nextStartedActivity.component!!.className)
    }

    @Test
    fun meShowsTheLoggedInUserAndOpensItsScreens() = with(openMe("t1")) {
        val rv = findViewById<RecyclerView>(R.id.user_works_recyclerview)
        // Waits until the profile text is filled and the works list holds five items.
        Backend.waitFor { text(R.id.user_infos_textview).isNotEmpty() && rv.adapter!!.itemCount == 5 }
        assertEquals("山水摄影", text(R.id.user_name_textview))
        assertEquals("浙江 杭州 | 专业版 | 2019-06-12 加入", text(R.id.user_infos_textview))
        assertEquals("喜欢用全景记录山水与城市。", text(R.id.user_brief_textview))
        // Loading the profile also stores the phone number in the preferences.
        assertEquals("13800000001", prefs.getString("phone", null))
        Backend.waitFor { listOf(R.id.user_background_imageview, R.id.user_head_imageview).all { findViewById<ImageView>(it).drawable != null } }
        opens(R.id.setting, UserSettingsActivity::class.java)
        opens(R.id.manager_btn, ManagerActivity::class.java)
        opens(R.id.info_btn, InfosEditActivity::class.java)
    }

    @Test
    fun worksAndCollectionsTabsPageOneRequestAtATime() {
        // Adds forty panos with ids 100 to 139 for user 1. Together with the five already listed,
        // pages of 20 give 20, then 40, then 45.
        for (i in 100 until 140) server.panos[i] = PanoServer.Pano().apply { pano_id = i; user_id = 1; pano_name = "p$i" }
        // User 1 collects panos 3 and 4. The collections tab must show exactly those two, with
        // pano 4 first.
        server.collects[1] = linkedSetOf(3, 4)
        with(openMe("t1")) {
            val rv = findViewById<RecyclerView>(R.id.user_works_recyclerview)
            Backend.waitFor { rv.adapter!!.itemCount == 20 }
            // To the end, up a little, down again: the second downward scroll comes while page 2 is asked.
            rv.scrollBy(0, 9999); rv.scrollBy(0, -9); rv.scrollBy(0, 9)
            Backend.waitFor { rv.adapter!!.itemCount == 40 }
            // After waiting and idling again the count must still be 40. A second fetch of page 2
            // would have raised it to 60.
            Thread.sleep(300); ShadowLooper.idleMainLooper()
            assertEquals(40, rv.adapter!!.itemCount)
            rv.scrollBy(0, 9999)
            Backend.waitFor { rv.adapter!!.itemCount == 45 }
            findViewById<View>(R.id.work_type_collection).performClick()
            Backend.waitFor { rv.adapter!!.itemCount == 2 && rv.childCount == 2 }
            assertEquals("北欧风卧室", rv.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
            rv.getChildAt(0).findViewById<View>(R.id.imageView).performClick()
            // The started viewer's url is Constraint.panoUrl followed by the pano id, here 4.
            assertEquals(Constraint.panoUrl + 4, shadowOf(this).nextStartedActivity.getStringExtra("url"))
            // Away and back: Me reloads without doubling the collections; works then pages from page 2 again.
            val toasts = ShadowToast.shownToastCount()
            tab(R.id.navigation_home, R.id.navigation_user)
            // A new toast marks the reload after returning to Me.
            Backend.waitFor { ShadowToast.shownToastCount() > toasts }
            Thread.sleep(500); ShadowLooper.idleMainLooper()
            // Still 2 after the reload, not 4.
            assertEquals(2, rv.adapter!!.itemCount)
            findViewById<View>(R.id.work_type_work).performClick()
            // Back on works, the list restarts at 20, and the next scroll reaches 40. This shows
            // paging starts again from page 2 after the reload.
            Backend.waitFor { rv.adapter!!.itemCount == 20 }
            rv.scrollBy(0, 9999)
            Backend.waitFor { rv.adapter!!.itemCount == 40 }
        }
    }

    @Test
    fun loginCardOpensRegisterLogsInAndIgnoresAnEmptyField() = with(openMe()) {
        Backend.waitFor { card() != null }
        opens(R.id.register_button, RegisterActivity::class.java)
        Backend.waitFor { card() == null }
        tab(R.id.navigation_home, R.id.navigation_user) // away and back: a new card
        Backend.waitFor { card() != null }
        var logins = 0
        // Counts requests whose path ends in /login. The first click comes while the password is
        // still empty, so a final count of 1 shows that click sent nothing.
        val count: FoldableRequestInterceptor = { next -> { r -> if (r.url.path.endsWith("/login")) logins++; next(r) } }
        FuelManager.instance.addRequestInterceptor(count)
        try {
            findViewById<EditText>(R.id.username_edit_text).setText("13800000002")
            findViewById<View>(R.id.login_button).performClick()
            findViewById<EditText>(R.id.password_edit_text).setText("123456")
            findViewById<View>(R.id.login_button).performClick()
            Backend.waitFor { card() == null && text(R.id.user_infos_textview).isNotEmpty() }
        } finally { FuelManager.instance.removeRequestInterceptor(count) }
        assertEquals(1, logins)
        // The token the login saved maps to user 2 on the server.
        assertEquals(2, server.tokens[prefs.getString("token", null)])
        assertEquals("家装设计师小林", prefs.getString("name", null))
        assertEquals(server.url() + "/files/avatar_2.png", prefs.getString("avatar", null))
        assertEquals("家装设计师小林", text(R.id.user_name_textview))
    }

    /** Back on Me, the reload runs on the UI thread, and a tap while the lists reload does nothing. */
    @Test
    fun backOnMeReloadsOnTheUiThread() = with(openMe("t1")) {
        val rv = findViewById<RecyclerView>(R.id.user_works_recyclerview)
        Backend.waitFor { rv.adapter!!.itemCount == 5 && rv.childCount > 0 }
        val cell = rv.getChildAt(0).findViewById<View>(R.id.imageView)
        // The restart, the five-item check and the tap on a cell from before the restart all
        // happen inside synchronized(server), before the reload is awaited.
        synchronized(server) {
            main.pause().stop().restart().start().resume() // back from a pano
            Thread.sleep(600)
            assertEquals(5, rv.adapter!!.itemCount)
            ShadowLooper.idleMainLooper()
            cell.performClick()
        }
        // The reload ends at five items, not at an added second set.
        Backend.waitFor { rv.adapter!!.itemCount == 5 }
    }

    /** Leaving Me, or closing the login card, before the answers come. */
    @Test
    fun answersAfterLeavingAreDropped() {
        openMe("t1")
        synchronized(server) {
            Thread.sleep(600); ShadowLooper.idleMainLooper()
            // The activity is destroyed inside the lock. The sleep and idle after the lock give
            // late answers the chance to reach it, and the test must not fail from that.
            main.pause().stop().destroy()
        }
        Thread.sleep(500); ShadowLooper.idleMainLooper()
        // Clearing the preferences drops the token, so the next openMe shows the login card.
        prefs.edit().clear().commit()
        with(openMe()) {
            Backend.waitFor { card() != null }
            findViewById<EditText>(R.id.username_edit_text).setText("13800000002")
            findViewById<EditText>(R.id.password_edit_text).setText("123456")
            synchronized(server) {
                findViewById<View>(R.id.login_button).performClick()
                // The card is dismissed right after the login click, so the login answer comes
                // with no card shown, and the card must stay gone.
                findViewById<View>(R.id.dismiss_button).performClick()
                ShadowLooper.idleMainLooper()
            }
            Thread.sleep(500); ShadowLooper.idleMainLooper()
            assertEquals(null, card())
        }
    }

    @Test
    fun errorRepliesLeaveMeAsItIs() = Backend.errorReplies("/api/user/") {
        with(openMe("t1")) {
            val infos = text(R.id.user_infos_textview)
            Thread.sleep(600); ShadowLooper.idleMainLooper()
            Thread.sleep(500); ShadowLooper.idleMainLooper()
            // The profile text read before the answers must be unchanged after two sleep-and-idle
            // rounds, and the works list must stay empty.
            assertEquals(infos, text(R.id.user_infos_textview))
            assertEquals(0, findViewById<RecyclerView>(R.id.user_works_recyclerview).adapter!!.itemCount)
        }
    }

    /** The card comes back with Me, and a check made while another tab is shown leaves it hidden. */
    @Test
    fun loginCardShowsOnlyWhileMeIsShown() = with(openMe()) {
        // A null card keeps the wait going; isHidden false means the card is shown.
        Backend.waitFor { card()?.isHidden == false }
        tab(R.id.navigation_home, R.id.navigation_user)
        Backend.waitFor { card()?.isHidden == false }
        tab(R.id.navigation_author)
        // This resume happens while the author tab is selected, and the card must end up hidden.
        main.pause().stop().restart().start().resume() // back from an author's screen
        Thread.sleep(600); ShadowLooper.idleMainLooper()
        assertEquals(true, card()!!.isHidden)
    }
}
