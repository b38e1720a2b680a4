/*
 * Tests ManagerActivity against the stub PanoServer: listing the logged-in user's works, deleting
 * one after a confirm dialog, narrowing the list by category and keyword, and loading more pages
 * while scrolling. `start` gives each test a fresh server. `open` logs a user in before it builds
 * the activity, so the stored token is in place when the screen starts. Replies arrive
 * asynchronously, so every check first waits with Backend.waitFor on the activity's data or the
 * grid's children.
 */
package com.solvivo

import android.content.DialogInterface
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solvivo.Activity.ManagerActivity
import com.solvivo.fragment.Constraint
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.PanoServer

@RunWith(RobolectricTestRunner::class)
class ManagerTest {
    /**
     * Replaced in the failed-page test when the server is started again.
     */
    lateinit var server: PanoServer

    @Before
    fun start() {
        server = Backend.fresh()
    }

    private fun open(id: Int): ManagerActivity {
        Steps.login(server, id)
        return Steps.open(ManagerActivity::class.java)
    }

    private fun ManagerActivity.grid() = findViewById<RecyclerView>(R.id.recycle_view)
    /**
     * Reads the activity's data list rather than the views, so it also covers rows that are not
     * laid out.
     */
    private fun ManagerActivity.titles() = userSphereDatas.map { it.pano_name }

    @Test
    fun listsMyWorksDeletesOnConfirmAndOpensTheViewer() {
        val m = open(1)
        Backend.waitFor { m.grid().childCount > 0 }
        // User 1 owns five works, listed in this order.
        assertEquals(listOf("九溪烟树", "灵隐古寺", "钱塘江夜景", "龙井茶园", "西湖晨光"), m.titles())
        assertEquals("九溪烟树", m.grid().getChildAt(0).findViewById<TextView>(R.id.title).text)

        m.grid().getChildAt(0).findViewById<Button>(R.id.del_button).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button confirms the delete; a negative answer is not tested.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        Backend.waitFor { m.userSphereDatas.size == 4 && m.grid().childCount > 0 }
        // The first row, 九溪烟树, is pano 11, and the server no longer holds it.
        assertEquals(false, server.panos.containsKey(11))
        assertEquals("已删除该项目。", ShadowToast.getTextOfLatestToast())
        assertEquals("灵隐古寺", m.titles()[0])

        m.grid().getChildAt(0).findViewById<android.view.View>(R.id.imageView).performClick()
        // After the delete the first row is pano 9, so its image opens the viewer URL for id 9.
        assertEquals(Constraint.panoUrl + 9, shadowOf(m).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun categoryAndKeywordNarrowTheList() {
        val m = open(2)
        val spinner = m.findViewById<Spinner>(R.id.type_spinner)
        Backend.waitFor { m.userSphereDatas.size == 6 && spinner.adapter != null }
        // The first entry is a time-order choice; the other three are the server's categories.
        assertEquals(listOf("时间顺序", "家装", "公装", "风景"), (0 until 4).map { spinner.adapter.getItem(it) })
        // Index 2 is the third label, which narrows user 2's six works to two.
        spinner.setSelection(2)
        m.findViewById<Button>(R.id.search_btn).performClick()
        Backend.waitFor { m.userSphereDatas.size == 2 }
        assertEquals(listOf("咖啡馆一角", "共享办公空间"), m.titles())
        m.findViewById<EditText>(R.id.search_edit_text).setText("咖啡")
        // The keyword applies together with the selected category, which leaves one work.
        m.findViewById<Button>(R.id.search_btn).performClick()
        Backend.waitFor { m.userSphereDatas.size == 1 }
        assertEquals(listOf("咖啡馆一角"), m.titles())
    }

    @Test
    fun searchWithoutCategoriesListsAll() {
        server.categories.clear() // the spinner stays without entries, so nothing is selected
        val m = open(2)
        Backend.waitFor { m.userSphereDatas.size == 6 }
        m.findViewById<EditText>(R.id.search_edit_text).setText("咖啡")
        m.findViewById<Button>(R.id.search_btn).performClick()
        Backend.waitFor { m.userSphereDatas.size == 1 }
        m.findViewById<EditText>(R.id.search_edit_text).setText("")
        // The editor's done action searches like the button does; an empty keyword with no
        // category lists all six again.
        m.findViewById<EditText>(R.id.search_edit_text).onEditorAction(EditorInfo.IME_ACTION_DONE)
        Backend.waitFor { m.userSphereDatas.size == 6 }
    }

    @Test
    fun scrollingNearTheEndLoadsOneMorePageAtATime() {
        // Ids 100 to 144 add 45 works to user 1's five, 50 in all, loaded in pages of 20: 20, 40,
        // 50.
        for (i in 100 until 145) server.panos[i] = PanoServer.Pano().apply { pano_id = i; user_id = 1; pano_name = "p$i" }
        val m = open(1)
        Backend.waitFor { m.grid().childCount > 0 }
        assertEquals(20, m.userSphereDatas.size)
        // Scrolling to the end and nudging back and forth fires the scroll callback several times
        // near the end.
        m.grid().scrollBy(0, 100000)
        m.grid().scrollBy(0, -10)
        m.grid().scrollBy(0, 10)
        Backend.waitFor { m.userSphereDatas.size >= 40 }
        Thread.sleep(300) // time for a second request, if one went out, to answer
        ShadowLooper.idleMainLooper()
        // Exactly 40 after the wait and the pause, so those several triggers loaded only one extra
        // page.
        assertEquals(40, m.userSphereDatas.size)
        m.findViewById<EditText>(R.id.search_edit_text).setText("p1") // typed, not searched: the list's filter stays
        m.grid().scrollBy(0, 100000)
        // The last 10 load under the unchanged filter, which makes 50.
        Backend.waitFor { m.userSphereDatas.size == 50 }
    }

    @Test
    fun aFailedPageIsLoadedByTheNextScroll() {
        // 25 extra works: 5 + 25 = 30, so pages of 20 and 10.
        val more = { for (i in 100 until 125) server.panos[i] = PanoServer.Pano().apply { pano_id = i; user_id = 1; pano_name = "p$i" } }
        more()
        val m = open(1)
        Backend.waitFor { m.userSphereDatas.size == 20 }
        // With the server stopped, the request for page 2 fails; the pause and the idle let that
        // failure be handled.
        server.stop()
        m.grid().scrollBy(0, 100000) // page 2 fails
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // A fresh server has neither the extra works nor the token, so both are set up again.
        server = Backend.fresh()
        more()
        Steps.login(server, 1)
        m.grid().scrollBy(0, -10)
        m.grid().scrollBy(0, 10)
        // The failed page is requested again by the next scroll instead of being skipped, which
        // brings the list to 30.
        Backend.waitFor { m.userSphereDatas.size == 30 }
    }
}
