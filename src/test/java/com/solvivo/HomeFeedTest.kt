package com.solvivo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.solvivo.Activity.SearchActivity
import com.solvivo.Activity.SphereWebViewActivity
import com.solvivo.SphereView.glutils.Ball
import com.solvivo.SphereView.glutils.GLPanoramaKT
import com.solvivo.fragment.Constraint
import com.solvivo.fragment.TestSphereViewFragment
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import stubserver.PanoServer

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    private lateinit var server: PanoServer
    private lateinit var main: MainActivity
    private lateinit var vp: ViewPager2

    @Before
    fun setUp() {
        server = Backend.fresh()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        shadowOf(controller.get().getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        main = controller.setup().get()
        vp = main.findViewById(R.id.vp)
        Backend.waitFor { text(0, R.id.title) != "" }
    }

    private fun page(i: Int) = vp.findViewWithTag<View>(i.toString())
    private fun text(i: Int, id: Int) = page(i)?.findViewById<TextView>(id)?.text?.toString() ?: ""
    private fun tap(i: Int, id: Int) = page(i).findViewById<View>(id).performClick()
    private fun started() = shadowOf(main).nextStartedActivity
    private val feed get() = main.supportFragmentManager.findFragmentByTag("TestSphereViewFragment") as TestSphereViewFragment

    @Test
    fun feedShowsPicksAndItsButtonsAct() {
        assertEquals(listOf("九溪烟树", "山水摄影", "阅读数：420", "风景"), listOf(R.id.title, R.id.author_name, R.id.author_info, R.id.tag_1).map { text(0, it) })
        assertEquals(View.INVISIBLE, page(0).findViewById<View>(R.id.tag_2).visibility)
        assertEquals(11, vp.adapter!!.itemCount)
        tap(0, R.id.play_btn)
        started().let {
            assertEquals(SphereWebViewActivity::class.java.name, it.component!!.className)
            assertEquals(Constraint.panoUrl + "11", it.getStringExtra("url"))
        }
        tap(0, R.id.search_btn)
        assertEquals(SearchActivity::class.java.name, started().component!!.className)
        vp.setCurrentItem(1, false)
        ShadowLooper.idleMainLooper()
        assertEquals("咖啡馆一角 餐饮 北欧", listOf(R.id.title, R.id.tag_1, R.id.tag_2).joinToString(" ") { text(1, it) })
        tap(1, R.id.share_btn3)
        assertEquals(View.VISIBLE, main.findViewById<View>(com.solvivo.sphereviewer.R.id.alert_view).visibility)
        assertEquals("咖啡馆一角", main.shareWechatTitle)
        assertEquals(Constraint.panoUrl + "10", main.shareWechatUrl)
    }

    @Test
    fun nextPageLoadsFiveBeforeTheEndOneRequestAtATime() {
        synchronized(server) { // holds page 2 back: a page is 10
            for (i in 1..7) {
                vp.setCurrentItem(i, false)
                assertEquals(if (i < 5) 1 else 2, feed.currentpage)
            }
            vp.setCurrentItem(10, false)
            ShadowLooper.idleMainLooper()
            assertEquals("", page(10).findViewById<TextView>(R.id.title).text.toString())
        }
        Backend.waitFor { text(10, R.id.title) == "西湖晨光" }
        vp.setCurrentItem(9, false)
        assertEquals(3, feed.currentpage)
    }

    @Test
    fun aFailedPageIsAskedAgainAndAnErrorReplyIsSkipped() {
        server.stop()
        vp.setCurrentItem(5, false)
        Backend.waitFor { feed.currentpage == 1 }
        Backend.fresh()
        vp.setCurrentItem(6, false)
        vp.setCurrentItem(10, false)
        Backend.waitFor { text(10, R.id.title) == "西湖晨光" }
        Backend.errorReplies("/") {
            vp.setCurrentItem(7, false)
            Thread.sleep(300); ShadowLooper.idleMainLooper()
        }
        assertEquals(11, vp.adapter!!.itemCount)
    }

    @Test
    fun praiseAndCollectNeedLogin() {
        tap(0, R.id.praise_btn)
        assertEquals("请在个人中心登陆", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        tap(0, R.id.like_btn)
        assertEquals("请在个人中心登陆", ShadowToast.getTextOfLatestToast())
        server.tokens["t"] = 2
        main.save("token", "t")
        tap(0, R.id.praise_btn)
        Backend.waitFor { ShadowToast.getTextOfLatestToast() == "已经点赞" }
        tap(0, R.id.like_btn)
        Backend.waitFor { ShadowToast.getTextOfLatestToast() == "已经收藏" }
        assertEquals(setOf(11), server.praises[2])
        assertEquals(setOf(11), server.collects[2])
    }

    @Test
    fun gyroscopeTurnsTheBallAndClampsPitch() {
        val ball = GLPanoramaKT::class.java.getDeclaredField("mBall").apply { isAccessible = true }.get(feed.panorama) as Ball
        val manager = main.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // rad/s about x and y at ms on a device up for three hours; the first event starts the clock
        fun turn(x: Float, y: Float, ms: Long) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE))
                .setValues(floatArrayOf(x, y, 0f)).setTimestamp((10800000 + ms) * 1000000).build())
            ShadowLooper.idleMainLooper()
        }
        turn(0f, 0f, 1000)
        turn(0.5f, 1f, 1100)
        assertEquals(11.46f, ball.yAngle, 0.01f)
        assertEquals(1.43f, ball.xAngle, 0.01f)
        turn(-100f, 0f, 2100)
        assertEquals(-50f, ball.xAngle)
        turn(200f, 0f, 3100)
        assertEquals(50f, ball.xAngle)
    }
}
