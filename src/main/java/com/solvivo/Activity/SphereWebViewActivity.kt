/*
 * Shows the page named by the intent's "url" extra in a full-screen X5 web view, with back
 * navigation, sharing to the WX API, and praise and collect actions for the pano the URL points
 * to. onCreate configures the view and hides the share and praise buttons. After each page load,
 * an injected script polls until no ".pano-loading" element remains and then calls
 * Android.tellPath("start_loading"), which shows those buttons again. The share button copies
 * shareTitle and shareUrl into shareWechatTitle and shareWechatUrl and opens the alert, whose two
 * buttons call shareWebToWX. Praise, collect and image sharing all take the pano id from the last
 * path segment of shareUrl.
 */
package com.solvivo.Activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.kittinunf.fuel.Fuel
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.solvivo.MainActivity
import com.solvivo.R
import com.solvivo.tool.X5WebView
import com.wang.avi.AVLoadingIndicatorView

class SphereWebViewActivity : NavigationActivity() {
    private var titleTv: TextView? = null
    private var shareBtn: ImageView? = null
    private var webView: X5WebView? = null
    private val ShareUrl = ""
    /**
     * Holds the URL passed in the intent. It is empty until onCreate sets it, and it is the only
     * source of the pano id used by share, praise and collect.
     */
    private var shareUrl = ""
    /**
     * Cleared at the first 100% progress, so the loading indicator is shown only for the first
     * load and never for later navigations.
     */
    var isFirst: Boolean = true

    /**
     * Last title reported by the page. It stays null until the first onReceivedTitle, and the
     * share button then falls back to the default title.
     */
    internal var shareTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sphere_web_view_activity)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The cast throws if the layout's webview element is not an X5WebView.
        webView = findViewById<View>(R.id.webview) as X5WebView

        // Both non-null assertions crash the activity unless it is started with extras that hold a
        // "url" string.
        val bundle = intent.extras!!
        val _url = bundle.getString("url")!!
        shareUrl = _url

        val webSettings = webView!!.settings

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView!!.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            WebView.setWebContentsDebuggingEnabled(true)
        }
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.setBuiltInZoomControls(true)
        webSettings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
        webSettings.databaseEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setGeolocationEnabled(true)
        webSettings.setSupportMultipleWindows(true)
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.loadsImagesAutomatically = true

        // Exposes JsToJava to page scripts as window.Android. The script injected in
        // onPageFinished depends on this name.
        webView!!.addJavascriptInterface(JsToJava(), "Android");
        // The property initializer has already run at construction, so the client is non-null
        // here.
        webView!!.webChromeClient = webChromeClient
        webView!!.loadUrl(_url)
        // Consumes back only when the page has history. Otherwise it returns false so the key
        // reaches onKeyDown, which then falls through to the default behaviour.
        webView!!.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(p0: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // 点击的是回退键并且能回退页面
                    if (keyCode == KeyEvent.KEYCODE_BACK){
                        if (webView!!.canGoBack()) {
                            webView!!.goBack()
                            return true
                        }
                        else return false
                    }
                }
                return false
            }
        })

        findViewById<Button>(com.solvivo.sphereviewer.R.id.back_btn).setOnClickListener(back)
        findViewById<Button>(com.solvivo.sphereviewer.R.id.share_btn).setOnClickListener(share)

        // Share and praise stay hidden until the page script reports "start_loading" through
        // JsToJava.tellPath.
        findViewById<Button>(com.solvivo.sphereviewer.R.id.share_btn).visibility = View.INVISIBLE
        findViewById<Button>(com.solvivo.sphereviewer.R.id.praise_btn).visibility = View.INVISIBLE
        findViewById<Button>(com.solvivo.sphereviewer.R.id.share_btn).visibility = View.INVISIBLE

        // Tapping the dimmed background dismisses the alert. Alpha is reset to 1 before the hide
        // animation runs.
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).setOnClickListener(object:
            View.OnClickListener{
            override fun onClick(p0: View?) {
                runOnUiThread{
                    findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).setAlpha(1.0F)
                    alertViewHide()
                }
            }
        })

        // The type argument is left at 0, which sends to the chat session scene. Nothing happens
        // unless the share button has filled both the title and the URL.
        findViewById<Button>(com.solvivo.sphereviewer.R.id.share_wechat).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {

                if (shareWechatTitle.isNotEmpty() && shareWechatUrl.isNotEmpty()){
                    shareWebToWX(shareWechatUrl, shareWechatTitle, com.solvivo.fragment.Constraint.defaultShareDescribe)
                    findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).setAlpha(1.0F)
                    alertViewHide()
                }
            }

        })

        // Passes type 1. shareWithImage and shareWithoutImage send every non-zero type to the
        // timeline scene.
        findViewById<Button>(com.solvivo.sphereviewer.R.id.share_monent).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (shareWechatTitle.isNotEmpty() && shareWechatUrl.isNotEmpty()){
                    shareWebToWX(shareWechatUrl, shareWechatTitle, com.solvivo.fragment.Constraint.defaultShareDescribe, 1)
                    findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).setAlpha(1.0F)
                    alertViewHide()
                }
            }

        })

        // Runs on every finished page, so each navigation starts a fresh poll.
        webView?.setWebViewClient(object : com.tencent.smtt.sdk.WebViewClient() {

            override fun onPageFinished(p0: com.tencent.smtt.sdk.WebView?, p1: String?) {
                super.onPageFinished(p0, p1)
                // The script checks every 100 ms for a ".pano-loading" element. Once none exists,
                // it reports "start_loading" and stops its timer. The result callback only prints
                // the script's return value.
                webView?.evaluateJavascript(
                    """
var checkLoadingTimer = null;
checkLoadingTimer = setInterval(function(){
    if ( !document.querySelector(".pano-loading") ){
     Android.tellPath("start_loading");
    clearInterval(checkLoadingTimer);
}
},100);


                 """,
                    { s: String? -> println(s) }
                )
            }
        })
        // The button is tinted before the request is sent. The tint is applied whatever the server
        // answers, including when praise returns early for a missing token.
        findViewById<Button>(com.solvivo.sphereviewer.R.id.praise_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                findViewById<Button>(com.solvivo.sphereviewer.R.id.praise_btn).setTextColor(Color.parseColor("#ff2d55"))
                for(drawable in findViewById<Button>(com.solvivo.sphereviewer.R.id.praise_btn).compoundDrawablesRelative)
                    drawable?.setColorFilter(Color.parseColor("#ff2d55"), PorterDuff.Mode.SRC_ATOP);

                praise()


            }

        })

        // Tints like_btn the same way and then calls collect.
        findViewById<Button>(com.solvivo.sphereviewer.R.id.like_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                findViewById<Button>(com.solvivo.sphereviewer.R.id.like_btn).setTextColor(Color.parseColor("#ff2d55"))
                for(drawable in findViewById<Button>(com.solvivo.sphereviewer.R.id.like_btn).compoundDrawablesRelative)
                    drawable?.setColorFilter(Color.parseColor("#ff2d55"), PorterDuff.Mode.SRC_ATOP);
                collect()
            }

        })

        findViewById<Button>(com.solvivo.sphereviewer.R.id.praise_btn).visibility = View.INVISIBLE


    }

    /**
     * The web view is detached from its container, whose id is "view", before it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        val view = findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.view)
        view.removeView(webView)
        webView?.destroy()
    }

    /**
     * Goes back in the page history instead of leaving the activity while history exists. The safe
     * call makes a null view fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView?.canGoBack() == true) {
            webView!!.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Drives the loading indicator from page progress and records the page title for sharing.
     */
    private var webChromeClient : WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: com.tencent.smtt.sdk.WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (newProgress == 100) {
                findViewById<AVLoadingIndicatorView>(com.solvivo.sphereviewer.R.id.progressBar).hide()
                findViewById<TextView>(com.solvivo.sphereviewer.R.id.loadtext).visibility = View.INVISIBLE
                isFirst = false
            }
            // Re-shows the indicator while progress is below 100, but only until the first
            // complete load clears isFirst.
            if (newProgress !=100 && isFirst){
                runOnUiThread{
                    findViewById<AVLoadingIndicatorView>(com.solvivo.sphereviewer.R.id.progressBar).show()
                    findViewById<TextView>(com.solvivo.sphereviewer.R.id.loadtext).visibility = View.VISIBLE
                }
            }
        }

        override fun onReceivedTitle(view: com.tencent.smtt.sdk.WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // A null title is stored as "". The share button then passes this empty title on, and
            // the alert buttons do nothing.
            shareTitle = title?:""
        }

        // Called when the page opens a new window, which is allowed by
        // setSupportMultipleWindows(true). The new view is never attached to the layout. It only
        // catches the first URL it is asked to load and hands it to an external VIEW intent.
        override fun onCreateWindow(
            view: com.tencent.smtt.sdk.WebView?,
            isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
        ): Boolean {
            val newWebView =
                com.tencent.smtt.sdk.WebView(findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.view).context)
            newWebView.webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(
                    view: com.tencent.smtt.sdk.WebView?,
                    url: String?
                ): Boolean {
                    println(url)
                    val uri = Uri.parse(url)
                    val intent = Intent("android.intent.action.VIEW", uri)
                    // If no app can handle the URL, the exception is swallowed and nothing opens.
                    // Returning true stops the helper view from loading the URL itself.
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                    return true
                }

            }
            // Passing the helper view back through the transport message is what lets the opener
            // route the new window's navigation to it.
            val transport = resultMsg?.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        }
    }

    private var back = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Closes the activity when there is no history to go back through.
            if (webView == null || !webView!!.canGoBack()) finish()
            else webView?.goBack()
        }

    }

    private var share = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Does nothing until onCreate has set the URL. Otherwise it primes the alert buttons'
            // title and URL and shows the alert.
            if (shareUrl.isEmpty()) return

            shareWechatTitle = shareTitle?:com.solvivo.fragment.Constraint.defaultShareTitle
            shareWechatUrl =  shareUrl
            alertViewShow()

        }

    }

    /**
     * Both fields are written by the share button and read by the alert buttons. While either is
     * empty, those buttons do nothing.
     */
    var shareWechatUrl = ""
    var shareWechatTitle = ""

    /**
     * The alert is made visible before animating. The background and the card animate in together.
     */
    fun alertViewShow() {
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).visibility = View.VISIBLE
        // 显示背景
        val alert_view_show = AnimationUtils.loadAnimation(this@SphereWebViewActivity, R.anim.alert_view_show)
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).startAnimation(alert_view_show)

        val animation = AnimationUtils.loadAnimation(this@SphereWebViewActivity, R.anim.alert_card_show)
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_content).startAnimation(animation)
    }

    /**
     * The card and the background animate out at the same time. The background is made invisible
     * only when its animation ends, so it stays on screen and tappable until then.
     */
    internal fun alertViewHide() {
        val animation = AnimationUtils.loadAnimation(this@SphereWebViewActivity, R.anim.alert_card_hide)
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_content).startAnimation(animation)

        val alert_view_hide = AnimationUtils.loadAnimation(this@SphereWebViewActivity, R.anim.alert_view_hide)
        alert_view_hide.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).visibility = View.INVISIBLE

                println(findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).visibility)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
        findViewById<ConstraintLayout>(com.solvivo.sphereviewer.R.id.alert_view).startAnimation(alert_view_hide)

    }





    /**
     * URLs containing "Articalpage" are shared without a thumbnail. Any other URL needs a numeric
     * last segment, for example ".../1234" gives pano_id 1234. A trailing "/" leaves an empty
     * segment, and a non-numeric segment gives null, so both return without sharing. The pano info
     * request then supplies icon_src. If the model is missing, icon_src is empty, the download
     * fails or the bytes do not decode, the page is shared without an image.
     */
    private fun shareWebToWX(url: String, title: String, description: String, type: Int = 0){
        if (url.contains("Articalpage")) {
            shareWithoutImage(url, title, description, type)
            return
        }
        val panoId = url.split("/").lastOrNull()?.let{
            if (it.isEmpty()) return
            else it.toIntOrNull()
        } ?: return
        val parameter = listOf<Pair<String, Int>>("pano_id" to panoId)

        Fuel.post(com.solvivo.fragment.Constraint.serverUrl + "/api/view/get_panoinfo", parameter)
            .responseObject(MainActivity.PanoInfo.Deserializer()) { request, _, result ->
                val (model, err) = result


                if (model?.data != null && model.data != null) {
                    val data = model.data
                    if (data != null && data.icon_src != "") {
                        Fuel.get(data.icon_src).response { _, _, result ->
                            val (bytes,error) = result
                            // The elvis branch covers both missing bytes and bytes that
                            // BitmapFactory cannot decode.
                            val originalBit = bytes?.let { bitBytes -> BitmapFactory.decodeByteArray(bitBytes, 0, bitBytes.size) } ?: return@response shareWithoutImage(url, title, description, type)
                            val smallBit = createBitmapThumbnail(originalBit)
                            shareWithImage(url, title, description, type, smallBit)
                        }
                    } else shareWithoutImage(url, title, description, type)
                } else shareWithoutImage(url, title, description, type)

            }

    }

    /**
     * Registers the app id on each call. It shows a toast and stops if the app is not installed.
     * The current time in milliseconds serves as the transaction id, and type 0 selects chat while
     * any other value selects the timeline.
     */
    fun shareWithoutImage(url: String, title: String, description: String, type: Int = 0) {
        val iwxapi = WXAPIFactory.createWXAPI(this, com.solvivo.fragment.Constraint.WX_ID, true)
        iwxapi.registerApp(com.solvivo.fragment.Constraint.WX_ID)
        if (!iwxapi.isWXAppInstalled){
            Toast.makeText(this, "没有检测到微信或者微信版本过低", Toast.LENGTH_LONG).show()
            return
        }

        val web = WXWebpageObject()
        web.webpageUrl = url
        val msg = WXMediaMessage(web)
        msg.title = title
        msg.description = description
        msg.setThumbImage(null)

        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        if (type == 0) req.scene = SendMessageToWX.Req.WXSceneSession
        else req.scene = SendMessageToWX.Req.WXSceneTimeline
        iwxapi.sendReq(req)
    }

    /**
     * Same steps as shareWithoutImage, except the bitmap becomes the message thumbnail.
     */
    fun shareWithImage(url: String, title: String, description: String, type: Int = 0, image: Bitmap) {
        val iwxapi = WXAPIFactory.createWXAPI(this, com.solvivo.fragment.Constraint.WX_ID, true)
        iwxapi.registerApp(com.solvivo.fragment.Constraint.WX_ID)
        if (!iwxapi.isWXAppInstalled){
            Toast.makeText(this, "没有检测到微信或者微信版本过低", Toast.LENGTH_LONG).show()
            return
        }

        val web = WXWebpageObject()
        web.webpageUrl = url
        val msg = WXMediaMessage(web)
        msg.title = title
        msg.description = description
        msg.setThumbImage(image)

        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        if (type == 0) req.scene = SendMessageToWX.Req.WXSceneSession
        else req.scene = SendMessageToWX.Req.WXSceneTimeline
        iwxapi.sendReq(req)
    }

    /**
     * Scales each axis on its own to 99×99, so aspect ratio is not kept. For example, 400×200
     * gives scales 0.2475 and 0.495, and both sides come out at 99. Filtering is enabled for the
     * scaled result.
     */
    fun createBitmapThumbnail(bitMap: Bitmap): Bitmap {
        val width = bitMap.width
        val height = bitMap.height
        val newWidth = 99
        val newHeight = 99

        val scaleWidth = newWidth.toFloat()/width
        val scaleHeight = newHeight.toFloat()/height

        var matrix: Matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true)
    }

    /**
     * A null or empty token shows the login toast. Without a numeric last segment in shareUrl,
     * nothing is sent. The success toast appears only when there is no error and the response code
     * is 100. Every other outcome is silent.
     */
    private fun collect() {
        val token = this.token?:kotlin.run {
            Toast.makeText(this, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }

        if (token.isEmpty()) {
            Toast.makeText(this, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }

        if (shareUrl.isEmpty()) return

        // An article page has no pano id, so nothing is sent, as with its share.
        val id = shareUrl.split("/").last().toIntOrNull() ?: return
        Fuel.post("${com.solvivo.fragment.Constraint.serverUrl}/api/user/panocollects/${id}?iscollect=true&token=${token}", null)
            .responseObject(com.solvivo.fragment.TestSphereViewFragment.SimpleData.Deserializer()){request, response, result ->
                val (data, err) = result
                if (err==null && data?.code==100) {
                    runOnUiThread { Toast.makeText(this@SphereWebViewActivity, "已经收藏", Toast.LENGTH_LONG).show() }
                }
            }


    }

    /**
     * Follows the same token and pano id checks as collect, posting to the praise endpoint
     * instead. The response is printed, and a toast appears only for code 100.
     */
    private fun praise() {
        val token = this.token?:kotlin.run {
            Toast.makeText(this, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }

        if (token.isEmpty()) {
            Toast.makeText(this, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }

        if (shareUrl.isEmpty()) return

        // An article page has no pano id, so nothing is sent, as with its share.
        val id = shareUrl.split("/").last().toIntOrNull() ?: return
        Fuel.post("${com.solvivo.fragment.Constraint.serverUrl}/api/user/panopraises/${id}?ispraise=true&token=${token}", null)
            .responseObject(com.solvivo.fragment.TestSphereViewFragment.SimpleData.Deserializer()){request, response, result ->
                val (data, err) = result
                if (err==null && data != null) {
                    println(data)
                    if (data.code == 100) {
                        runOnUiThread { Toast.makeText(this@SphereWebViewActivity, "已经点赞", Toast.LENGTH_LONG).show() }
                    }
                }
            }

    }

    /**
     * Bridge object reached from page scripts as window.Android.
     */
    inner class JsToJava{
        /**
         * Only "start_loading" changes anything; other text is only printed. The buttons are shown
         * through runOnUiThread, because bridge calls are not assumed to arrive on the UI thread.
         */
        @JavascriptInterface
        public fun tellPath(text: String){
            var msg = "tellPath->" + "${text}"
            println(msg)
            if (text == "start_loading"){
                runOnUiThread{
                    findViewById<Button>(com.solvivo.sphereviewer.R.id.praise_btn).visibility = View.VISIBLE
                    findViewById<Button>(com.solvivo.sphereviewer.R.id.share_btn).visibility = View.VISIBLE
                }
            }
        }
    }
}
