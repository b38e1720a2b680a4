/*
 * Robolectric tests of the main screen: the bottom tabs, the share sheet, the photo-pick result,
 * exiting on a double back press, a HomeFragment hosted on its own, and the find tab's WebView
 * with its JavaScript bridge. Each test gets its own MainActivity through the lazy `main`, built
 * only after setUp has reset the backend. `tap` clicks a view and then drains the main looper, so
 * fragment transactions and posted work finish before the asserts run. Tests on the find tab reach
 * its fragment through the lazy `find`, and `open` asks the WebView client whether it would take
 * over a URL. Several share paths are expected to end in the NO_WECHAT toast.
 */
package com.solvivo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.webkit.WebResourceRequest
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.mellarix.pickphotoview.util.PickConfig
import com.solvivo.Activity.SearchActivity
import com.solvivo.Activity.SphereWebViewActivity
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.HomeFragment
import com.solvivo.fragment.NewProjectionFragment
import com.solvivo.fragment.TestWebViewFragment
import java.io.File
import java.security.Permission
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import com.solvivo.sphereviewer.R.id as sid

/**
 * Expected toast text at the end of the share paths tested here; it is compared character for
 * character, so a change to the app's text must be copied here.
 */
const val NO_WECHAT = "没有检测到微信或者微信版本过低"

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    /**
     * Lazy, and JUnit makes a new instance for each test, so every test that uses `main` builds a
     * fresh activity after setUp has run. The HomeFragment test never reads it and builds none.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        // Runs before the first read of `main`, so the activity's first requests reach the reset
        // backend.
        Backend.fresh()
    }

    private fun tap(id: Int) {
        main.findViewById<View>(id).performClick()
        // Without idling, clicks that post work or commit fragments asynchronously would not be
        // visible to the next assertion.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun tabsShowTheirFragmentAndHideTheOthers() {
        // Maps each tab id to the tag of the fragment it should show; home is last, so the loop
        // ends on the home tab.
        val tabs = mapOf(R.id.navigation_find to "testWebViewFragment", R.id.navigation_add_new_projection to "newProjectionFragment",
            R.id.navigation_author to "authorFragment", R.id.navigation_user to "userFragment", R.id.navigation_home to "TestSphereViewFragment")
        for ((id, tag) in tabs) {
            tap(id)
            // The tag is the failure message. Each fragment, tagged or not, must be shown exactly
            // when its tag is the tapped tab's; for example, after navigation_find only
            // testWebViewFragment is not hidden.
            main.supportFragmentManager.fragments.forEach { assertEquals(tag, it.tag == tag, !it.isHidden) }
        }
        // After five taps there are exactly five tagged fragments, so tapping a tab again reuses
        // its fragment instead of adding another one.
        assertEquals(5, main.supportFragmentManager.fragments.count { it.tag in tabs.values })
    }

    @Test
    fun shareSheetButtonsEndInNoWeChatToast() {
        val vp = main.findViewById<ViewPager2>(R.id.vp)
        // Page "0" is the first pager page; its share button and its listener appear
        // asynchronously, so the test waits for both before clicking.
        Backend.waitFor { vp.findViewWithTag<View>("0")?.findViewById<View>(R.id.share_btn3)?.hasOnClickListeners() == true }
        vp.findViewWithTag<View>("0").findViewById<View>(R.id.share_btn3).performClick()
        for (button in listOf(sid.share_wechat, sid.share_monent)) {
            // Reset in every round, so the wait below cannot be met by the toast from the round
            // before.
            ShadowToast.reset()
            tap(button)
            Backend.waitFor { ShadowToast.getTextOfLatestToast() == NO_WECHAT }
        }
        // Runs work delayed by up to a second, after which the share sheet must be hidden again.
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertEquals(View.INVISIBLE, main.findViewById<View>(sid.alert_view).visibility)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real bytes only
    fun iconThatIsNoImageSharesNothing() {
        val vp = main.findViewById<ViewPager2>(R.id.vp)
        Backend.waitFor { vp.findViewWithTag<View>("0")?.findViewById<View>(R.id.share_btn3)?.hasOnClickListeners() == true }
        vp.findViewWithTag<View>("0").findViewById<View>(R.id.share_btn3).performClick()
        ShadowToast.reset()
        // While the block runs, paths under "/files/" answer with text instead of image bytes, so
        // decoding the icon fails.
        Backend.replying("/files/", "不是图片") { tap(sid.share_wechat) }
        // No toast at all: the share stops before the step that would show NO_WECHAT.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun pickedPhotosGoToNewProjectTab() {
        tap(R.id.navigation_add_new_projection)
        tap(R.id.pick_photos)
        // The picker's request intent is reused below, so the results are matched to that request.
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        val data = Intent().putExtra(PickConfig.INTENT_IMG_LIST_SELECT, arrayListOf(File("stubs/server/images/pano_1.jpg").absolutePath))
        // A cancelled result is ignored even though it carries a path, so the tab's dataset stays
        // empty.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, data)
        val tab = main.supportFragmentManager.findFragmentByTag("newProjectionFragment") as NewProjectionFragment
        assertEquals(0, tab.dataset.size)
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, data)
        // RESULT_OK adds the one path as one entry named by its file name.
        assertEquals("pano_1.jpg", tab.dataset.single().name)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        // Every permission check passes except exit, which throws, so System.exit becomes a
        // catchable SecurityException instead of stopping the test JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException()
        })
        try {
            main.onBackPressed()
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
            // Lets the two-second window pass, so the next press counts as a first press again.
            ShadowLooper.idleMainLooper(2, SECONDS)
            main.onBackPressed()
            assertFalse(main.isFinishing)
            // A second press inside the window calls exit; isFinishing being true after the throw
            // shows that finish ran before exit.
            assertThrows(SecurityException::class.java) { main.onBackPressed() }
            assertTrue(main.isFinishing)
        } finally {
            // Cleared in finally so later tests in the same JVM do not inherit the manager.
            System.setSecurityManager(null)
        }
    }

    /** Nothing opens HomeFragment: the test hosts it. */
    @Test
    fun homeFragmentShowsGridAndSharesTestPage() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val home = HomeFragment()
        // The host has no layout of its own, so the fragment goes into the activity's content
        // view.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, home).commitNow()
        host.supportFragmentManager.beginTransaction().detach(home).commitNow() // its view made again
        host.supportFragmentManager.beginTransaction().attach(home).commitNow()
        val grid = host.findViewById<RecyclerView>(R.id.user_works_recyclerview)
        ShadowLooper.idleMainLooper()
        // The grid's data arrives through the looper; 18 rows, and the first child is a TextView
        // header holding the category label.
        assertEquals(18, grid.adapter!!.itemCount)
        assertEquals("全部作品", (grid.getChildAt(0) as TextView).text)
        // The button id comes from the sphereviewer module; its share also ends in the NO_WECHAT
        // toast.
        host.findViewById<View>(sid.button).performClick()
        assertEquals(NO_WECHAT, ShadowToast.getTextOfLatestToast())
    }

    private val find by lazy {
        // The first read taps the find tab; later reads return the same fragment.
        tap(R.id.navigation_find)
        // Drains every queued start, so later nextStartedActivity checks see only what the test
        // itself triggers.
        while (shadowOf(main).nextStartedActivity != null) {} // the permission request
        main.supportFragmentManager.findFragmentByTag("testWebViewFragment") as TestWebViewFragment
    }

    /**
     * Passes a fixed main-frame GET with a gesture and no headers to the WebView client; true
     * means the app takes the URL over instead of letting the WebView load it.
     */
    private fun open(url: String) = shadowOf(find.webView).webViewClient.shouldOverrideUrlLoading(find.webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun findLoadsThePageAndOpensPanoLinksAndSearch() {
        assertEquals(Constraint.findUrl, shadowOf(find.webView).lastLoadedUrl)
        // An in-page route of the find site stays in the WebView: false, and no activity starts.
        assertFalse(open(Constraint.findUrl + "#/Articalpage"))
        assertNull(shadowOf(main).nextStartedActivity)
        // A pano link is taken over and opens SphereWebViewActivity with the full link as its
        // "url" extra.
        assertTrue(open(Constraint.panoUrl + "3"))
        shadowOf(main).nextStartedActivity.let {
            assertEquals(SphereWebViewActivity::class.java.name, it.component!!.className)
            assertEquals(Constraint.panoUrl + "3", it.getStringExtra("url"))
        }
        // right_btn on the main screen opens SearchActivity.
        main.findViewById<View>(sid.right_btn).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun jsBridgeTellsPathAndSharesOnlyThreePartMessages() {
        // The bridge object the fragment registered under the name "Android".
        val android = shadowOf(find.webView).getJavascriptInterface("Android") as TestWebViewFragment.JsToJava
        val left = main.findViewById<View>(sid.left_btn)
        // The page calls tellPath on a WebView thread: the button changes on the UI thread only.
        thread { android.tellPath(Constraint.findUrl + "#/discover") }.join()
        // Still visible right after the thread ends, because the change is posted to the main
        // looper; idling then hides the button for the discover route.
        assertEquals(View.VISIBLE, left.visibility)
        ShadowLooper.idleMainLooper()
        assertEquals(View.INVISIBLE, left.visibility)
        assertFalse(main.isControllerWebViewGoBack)
        // Called on the test's own thread, the article route shows the button without idling and
        // sets the flag the back handling reads.
        android.tellPath(Constraint.findUrl + "#/Articalpage")
        assertEquals(View.VISIBLE, left.visibility)
        assertTrue(main.isControllerWebViewGoBack)
        val sheet = main.findViewById<View>(sid.alert_view)
        android.webviewShare("shareArtical|" + Constraint.findUrl)
        // A two-part message and a four-part message are both refused: the sheet stays hidden and
        // no title or URL is stored.
        android.webviewShare("shareArtical|" + Constraint.findUrl + "|a|b")
        assertEquals(View.INVISIBLE, sheet.visibility)
        assertEquals("", main.shareWechatTitle + main.shareWechatUrl)
        // Exactly three parts, action|url|title, open the sheet and store the URL and title.
        android.webviewShare("shareArtical|" + Constraint.findUrl + "#/Articalpage|文章")
        assertEquals(View.VISIBLE, sheet.visibility)
        assertEquals("文章", main.shareWechatTitle)
        assertEquals(Constraint.findUrl + "#/Articalpage", main.shareWechatUrl)
        main.findViewById<View>(sid.share_wechat).performClick()
        assertEquals(NO_WECHAT, ShadowToast.getTextOfLatestToast())
    }
}
