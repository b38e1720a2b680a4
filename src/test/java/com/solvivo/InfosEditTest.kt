package com.solvivo

import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.solvivo.Activity.InfosEditActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.PanoServer

@RunWith(RobolectricTestRunner::class)
class InfosEditTest {
    lateinit var server: PanoServer

    @Before
    fun start() {
        server = Backend.fresh()
    }

    private fun open() = Steps.open(InfosEditActivity::class.java)

    /** The size of the JPEG the server got under this URL. */
    private fun size(url: String) = server.uploads[url.substringAfterLast("/")]!!.let {
        val b = BitmapFactory.decodeByteArray(it, 0, it.size)
        b.width to b.height
    }

    @Test
    fun nicknameReachesTheServerAndIsStored() {
        Steps.login(server, 1)
        val a = open()
        a.findViewById<Button>(R.id.confirm_btn).performClick()
        assertEquals("请先输入昵称", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.username_edit_text).setText("湖畔")
        a.findViewById<Button>(R.id.confirm_btn).performClick()
        Backend.waitFor { a.nikename == "湖畔" }
        assertEquals("湖畔", server.users[1]!!.nickname)
        assertEquals("昵称已经更新", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun avatarIsScaledTo300UploadedAndSet() {
        Steps.login(server, 1)
        val a = open()
        a.findViewById<View>(R.id.user_head_imageview).performClick()
        Steps.pick(a, Steps.jpg("me.jpg", 640, 480))
        Backend.waitFor { server.users[1]!!.avatar.startsWith("http") }
        assertEquals(server.url() + "/files/u1.jpg", server.users[1]!!.avatar)
        Backend.waitFor { a.readStr("avatar") == server.users[1]!!.avatar } // what Me shows
        assertEquals(300 to 300, size("u1.jpg"))
    }

    @Test
    fun backgroundAddsABannerWhenNoneThenUpdatesTheLast() {
        val a = open()
        a.findViewById<View>(R.id.bg_image).performClick()
        assertEquals("你需要先登录，请退回上一层。", ShadowToast.getTextOfLatestToast())
        Steps.login(server, 3)
        val mine = { server.banners.filter { it.user_id == 3 } }
        for (n in 1..2) {
            a.findViewById<View>(R.id.bg_image).performClick()
            Steps.pick(a, Steps.jpg("bg.jpg", 1000, 700))
            Backend.waitFor { mine().any { it.imgurl == "/files/u$n.jpg" } }
            assertEquals(1, mine().size)
            assertEquals(800 to 400, size("u$n.jpg"))
        }
    }
}
