/*
 * Tests SearchActivity against the stub server: its two preset rows, the search grid, paging of
 * results, and replies without data. A fixed screen size makes the number of laid-out children and
 * the scroll distances repeatable. `text` returns a cell of the i-th laid-out child, or null until
 * that child exists, which lets waits poll for rows. `tap` clicks the first child's image and
 * returns the "url" extra of the activity it started.
 */
package com.solvivo

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvivo.Activity.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubserver.PanoServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SearchTest {
    lateinit var s: PanoServer
    lateinit var a: SearchActivity
    /**
     * A fresh server and activity for each test; the activity's first requests go to the reset
     * server.
     */
    @Before fun start() { s = Backend.fresh(); a = Robolectric.buildActivity(SearchActivity::class.java).setup().get() }

    private fun rv(id: Int) = a.findViewById<RecyclerView>(id)
    private fun text(id: Int, i: Int, cell: Int) = rv(id).getChildAt(i)?.findViewById<TextView>(cell)
    private fun search(k: String) {
        a.findViewById<EditText>(R.id.search_edit_text).setText(k)
        a.findViewById<View>(R.id.search_button).performClick()
    }
    private fun tap(id: Int): String? {
        rv(id).getChildAt(0).findViewById<View>(R.id.imageView).performClick()
        return shadowOf(a).nextStartedActivity.getStringExtra("url")
    }

    @Test
    fun rowsSearchTapsAndCancel() {
        Backend.waitFor { text(R.id.recycle_view_1, 1, R.id.title) != null && text(R.id.recycle_view_2, 0, R.id.title) != null }
        assertEquals("九溪烟树", text(R.id.recycle_view_1, 0, R.id.title)!!.text)
        assertEquals("风景", text(R.id.recycle_view_1, 0, R.id.tag_1)!!.text)
        // A row with a single tag hides its second tag view.
        assertEquals(View.INVISIBLE, text(R.id.recycle_view_1, 0, R.id.tag_2)!!.visibility)
        assertEquals("北欧", text(R.id.recycle_view_1, 1, R.id.tag_2)!!.text)
        assertEquals("钱塘江夜景", text(R.id.recycle_view_2, 0, R.id.title)!!.text)
        search("风景")
        Backend.waitFor { text(R.id.search_recycle_view, 1, R.id.title)?.text == "灵隐古寺" }
        // The grid holds all five matches for the keyword.
        assertEquals(5, rv(R.id.search_recycle_view).adapter!!.itemCount)
        // The first search match and the first item of row 1 are both pano 11; row 2 starts with
        // pano 5.
        assertEquals(s.panoViewUrl + 11, tap(R.id.search_recycle_view))
        assertEquals(s.panoViewUrl + 11, tap(R.id.recycle_view_1))
        assertEquals(s.panoViewUrl + 5, tap(R.id.recycle_view_2))
        a.findViewById<View>(R.id.cancel_btn).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun emptyFirstPageHidesGridAndPagesLoadOneAtATime() {
        val grid = rv(R.id.search_recycle_view)
        search("没有这个")
        // A first page with no results hides the grid.
        Backend.waitFor { grid.visibility == View.INVISIBLE }
        // 45 more works whose names contain the next keyword, with ids 101 to 145.
        for (i in 1..45) s.panos[100 + i] = PanoServer.Pano().apply { pano_id = 100 + i; user_id = 3; pano_name = "测试$i"; icon = "/files/thumb_1.jpg" }
        search("测试")
        Backend.waitFor { grid.visibility == View.VISIBLE && a.searchDatas.size == 20 }
        // The adapter counts only the loaded page, 20 of the 45.
        assertEquals(20, grid.adapter!!.itemCount) // the loaded rows, not the total of 45
        grid.scrollBy(0, 100000)
        grid.scrollBy(0, -50)
        grid.scrollBy(0, 50)
        Backend.waitFor { a.searchDatas.size > 20 }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // Several scroll triggers still loaded only one more page: 20 + 20.
        assertEquals(40, a.searchDatas.size)
        grid.scrollBy(0, 100000)
        // The last page holds the remaining 5.
        Backend.waitFor { a.searchDatas.size == 45 }
        // Under a highest-id-first order, index k holds 测试(45 − k), so index 40 holds 测试5.
        assertEquals("测试5", a.searchDatas[40].pano_name)
    }

    @Test
    fun repliesWithoutDataLeaveTheScreenAsItWas() {
        // Every "/api/front" reply carries a failure code and no data, both while the activity
        // starts and during the search.
        Backend.replying("/api/front", """{"code":2,"msg":"失败"}""") {
            a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
            search("风景")
        }
        // No list gets any rows.
        assertEquals(listOf(0, 0, 0), listOf(R.id.recycle_view_1, R.id.recycle_view_2, R.id.search_recycle_view).map { rv(it).adapter!!.itemCount })
    }
}
