/*
 * Opens SphereWebViewActivity on a pano page URL from the server and drives it through the
 * WebView's shadow. The tests call the chrome client's progress and title callbacks and the
 * JavaScript interface registered as Android, and click the praise, collect, share and back
 * buttons. Praise and collect reach the server's sets only with a token the server knows and a
 * pano id in the URL. The WeChat share buttons end in the same toast in this environment.
 */
package com.solvivo

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.WebView
import com.solvivo.Activity.SphereWebViewActivity
import com.solvivo.fragment.Constraint
import com.solvivo.tool.X5WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubserver.PanoServer

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    lateinit var s: PanoServer
    @Before fun start() { s = Backend.fresh() }

    private fun open(url: String): SphereWebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SphereWebViewActivity::class.java).putExtra("url", url)
        return Robolectric.buildActivity(SphereWebViewActivity::class.java, intent).setup().get()
    }
    /**
     * The platform WebView is reached through X5WebView's view, and the shadow needs that view.
     */
    private fun web(a: SphereWebViewActivity) = a.findViewById<X5WebView>(R.id.webview).view as WebView
    private fun click(a: SphereWebViewActivity, id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun loadsPageWithProgressPraisesCollectsAndGoesBack() {
        val url = s.panoViewUrl + 5
        val a = open(url)
        val web = shadowOf(web(a))
        assertEquals(url, web.lastLoadedUrl)
        // Progress 40 shows the bar and the loading text; 100 hides both.
        web.webChromeClient.onProgressChanged(web(a), 40)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loadtext).visibility)
        web.webChromeClient.onProgressChanged(web(a), 100)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.loadtext).visibility)
        // Share stays hidden until the page reports start_loading through the JavaScript
        // interface.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.share_btn).visibility)
        (web.getJavascriptInterface("Android") as SphereWebViewActivity.JsToJava).tellPath("start_loading")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.praise_btn).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.share_btn).visibility)

        click(a, R.id.praise_btn)
        a.token = ""
        click(a, R.id.praise_btn)
        // Both praise clicks, one with the initial token and one with an empty token, give a
        // toast, and the last one asks the user to log in.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("请在个人中心登陆", ShadowToast.getTextOfLatestToast())
        // Token tk belongs to user 1, so the collect and the praise must land in user 1's sets for
        // pano 5.
        s.tokens["tk"] = 1
        a.token = "tk"
        click(a, R.id.praise_btn)
        click(a, R.id.like_btn)
        Backend.waitFor { s.collects[1]?.contains(5) == true && s.praises[1]?.contains(5) == true }
        assertEquals(481, s.panos[5]!!.praisecount)
        click(a, R.id.back_btn)
        assertTrue(a.isFinishing)
    }

    @Test
    fun shareFetchesIconThumbnailUnlessArticle() {
        val url = s.panoViewUrl + 5
        val a = open(url)
        shadowOf(web(a)).webChromeClient.onReceivedTitle(web(a), "夜景")
        click(a, R.id.share_btn)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.alert_view).visibility)
        assertEquals("夜景", a.shareWechatTitle)
        assertEquals(url, a.shareWechatUrl)
        click(a, R.id.share_wechat)
        Backend.waitFor { ShadowToast.getTextOfLatestToast() == "没有检测到微信或者微信版本过低" }
        // createBitmapThumbnail is checked on the server's thumbnail file and must give 99 by 99.
        val thumb = a.createBitmapThumbnail(BitmapFactory.decodeFile("stubs/server/images/thumb_5.jpg"))
        assertEquals(listOf(99, 99), listOf(thumb.width, thumb.height))

        ShadowToast.reset()
        // The Articalpage URL carries no pano id. Like and praise then send nothing, and the share
        // title falls back to Constraint.defaultShareTitle.
        val article = open("http://view.pano.example/Articalpage?id=3")
        s.tokens["tk"] = 1
        article.token = "tk"
        click(article, R.id.like_btn)
        click(article, R.id.praise_btn)
        assertTrue(s.collects.isEmpty() && s.praises.isEmpty()) // no pano id: nothing sent
        click(article, R.id.share_btn)
        assertEquals(Constraint.defaultShareTitle, article.shareWechatTitle)
        click(article, R.id.share_monent)
        assertEquals("没有检测到微信或者微信版本过低", ShadowToast.getTextOfLatestToast())
    }

    /**
     * NATIVE mode makes BitmapFactory decode real bytes, so the text reply from /files/ fails to
     * decode, and the share still ends in the usual toast.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real bytes only
    fun iconThatIsNoImageSharesWithoutIt() {
        val a = open(s.panoViewUrl + 5)
        click(a, R.id.share_btn)
        Backend.replying("/files/", "不是图片") { click(a, R.id.share_wechat) }
        assertEquals("没有检测到微信或者微信版本过低", ShadowToast.getTextOfLatestToast())
    }
}
