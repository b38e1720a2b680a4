package com.solvivo

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvivo.Activity.AuthorDetailActivity
import com.solvivo.Activity.SphereWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.PanoServer

@RunWith(RobolectricTestRunner::class)
class AuthorsTest {
    lateinit var s: PanoServer
    @Before fun start() { s = Backend.fresh() }

    private fun authors(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_author).performClick()
        Backend.waitFor { main.supportFragmentManager.findFragmentByTag("authorFragment")?.view != null }
        return main.supportFragmentManager.findFragmentByTag("authorFragment")!!.view!!
    }

    private fun texts(rv: RecyclerView, id: Int) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun search(v: View, text: String) {
        v.findViewById<EditText>(R.id.search_edit_text).setText(text)
        v.findViewById<View>(R.id.search_button).performClick()
    }

    @Test
    fun anErrorReplyShowsNoContent() = Backend.errorReplies("/api/front/getauthorlist") {
        val v = authors()
        Thread.sleep(300); ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.nocontent).visibility)
    }

    @Test
    fun authorTabListsSearchesAndOpensAuthor() {
        val v = authors()
        val rv = v.findViewById<RecyclerView>(R.id.recycle_view)
        Backend.waitFor { rv.childCount == 4 }
        assertEquals(listOf("山水摄影", "家装设计师小林", "新手小白", ""), texts(rv, R.id.title))
        assertEquals("阅读：1.2万", texts(rv, R.id.read)[0])
        search(v, "小林")
        Backend.waitFor { rv.childCount == 2 }
        search(v, "小") // several authors: the last search's hidden trailing cell is reused for one
        Backend.waitFor { rv.childCount == 3 }
        assertEquals(listOf("家装设计师小林", "新手小白"), texts(rv, R.id.title).take(2))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), (0 until 3).map { rv.getChildAt(it).visibility })
        rv.getChildAt(0).findViewById<View>(R.id.imageView).performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AuthorDetailActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.getIntExtra("userID", 0))
    }

    @Test
    fun countsOver10000ShowInWan() {
        fun set(user: Int, see: Int, praise: Int) = s.panos.values.filter { it.user_id == user }.forEachIndexed { i, p ->
            p.seecount = if (i == 0) see else 0; p.praisecount = if (i == 0) praise else 0 }
        set(1, 12345, 10000)
        set(2, 10000, 10001)
        val rv = authors().findViewById<RecyclerView>(R.id.recycle_view)
        Backend.waitFor { rv.childCount == 4 }
        assertEquals(listOf("阅读：1.2万", "阅读：10000"), texts(rv, R.id.read).take(2))
        assertEquals(listOf("赞：10000", "赞：1.0万"), texts(rv, R.id.praise).take(2))
    }

    @Test
    fun authorPagesLoadOneAtATime() {
        for (i in 1..45) {
            s.users[100 + i] = PanoServer.User().apply { user_id = 100 + i; nickname = "作者$i"; avatar = "/files/avatar_1.png" }
            s.panos[100 + i] = PanoServer.Pano().apply { pano_id = 100 + i; user_id = 100 + i; pano_name = "p$i" }
        }
        val rv = authors().findViewById<RecyclerView>(R.id.recycle_view)
        Backend.waitFor { rv.adapter!!.itemCount == 21 }
        rv.scrollBy(0, 10000)
        rv.scrollBy(0, -50)
        rv.scrollBy(0, 50)
        Backend.waitFor { rv.adapter!!.itemCount > 21 }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(41, rv.adapter!!.itemCount)
        rv.scrollBy(0, 10000)
        Backend.waitFor { rv.adapter!!.itemCount == 49 }
    }

    private fun detail(): AuthorDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AuthorDetailActivity::class.java).putExtra("userID", 1)
        return Robolectric.buildActivity(AuthorDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun authorDetailShowsHeaderSortsSearchesAndOpensPano() {
        val a = detail()
        val rv = a.findViewById<RecyclerView>(R.id.recycle_view)
        fun shows(vararg t: String) = Backend.waitFor { texts(rv, R.id.title) == t.toList() }
        val name = a.findViewById<TextView>(R.id.user_name_textview)
        shows("西湖晨光", "龙井茶园") // opens under 最多浏览
        Backend.waitFor { name.text.isNotEmpty() && a.findViewById<ImageView>(R.id.user_head_imageview).drawable != null }
        assertEquals("山水摄影", name.text.toString())
        assertEquals("作品数:5 ｜ 浏览数:12020 | 点赞数:1053", a.findViewById<TextView>(R.id.user_infos_textview).text.toString())
        a.findViewById<RadioButton>(R.id.work_type_collection).performClick()
        shows("钱塘江夜景", "西湖晨光")
        a.findViewById<RadioButton>(R.id.work_type_work).performClick()
        shows("西湖晨光", "龙井茶园")
        a.findViewById<EditText>(R.id.search_edit_text).setText("江")
        a.findViewById<View>(R.id.search_button).performClick()
        shows("钱塘江夜景")
        rv.getChildAt(0).findViewById<View>(R.id.imageView).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(SphereWebViewActivity::class.java.name, next.component!!.className)
        assertEquals(s.panoViewUrl + 5, next.getStringExtra("url"))
    }

    @Test
    fun authorDetailPagesKeepTheTabOrder() {
        for (i in 1..25) s.panos[100 + i] = PanoServer.Pano().apply { pano_id = 100 + i; user_id = 1; pano_name = "p$i"; praisecount = i }
        val a = detail()
        val rv = a.findViewById<RecyclerView>(R.id.recycle_view)
        Backend.waitFor { a.datas.size == 20 }
        a.findViewById<RadioButton>(R.id.work_type_collection).performClick()
        Backend.waitFor { a.datas.size == 20 }
        a.findViewById<EditText>(R.id.search_edit_text).setText("p1") // typed, not searched: the list's filter stays
        rv.scrollBy(0, 100000)
        Backend.waitFor { a.datas.size == 30 }
        assertEquals(a.datas.map { it.praisecount }.sortedDescending(), a.datas.map { it.praisecount })
    }

    @Test
    fun authorDetailGridHoldsTheLoadedPanosAndLoadsOnAfterAFailedPage() {
        val more = { server: PanoServer -> for (i in 1..25) server.panos[100 + i] = PanoServer.Pano().apply { pano_id = 100 + i; user_id = 1; pano_name = "p$i" } }
        more(s)
        val a = detail()
        val rv = a.findViewById<RecyclerView>(R.id.recycle_view)
        Backend.waitFor { a.datas.size == 20 }
        assertEquals(20, rv.adapter!!.itemCount) // no blank cells for the 10 not loaded yet
        s.stop()
        rv.scrollBy(0, 100000) // page 2 fails
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        s = Backend.fresh()
        more(s)
        rv.scrollBy(0, -50)
        rv.scrollBy(0, 50)
        Backend.waitFor { a.datas.size == 30 }
        a.findViewById<EditText>(R.id.search_edit_text).setText("p1")
        a.findViewById<View>(R.id.search_button).performClick()
        assertEquals(0, rv.adapter!!.itemCount) // no cells of the last list until the new one comes
        Backend.waitFor { a.datas.size == 11 }
    }
}
