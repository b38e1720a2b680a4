/*
 * Hosts a WebView that loads one start page with JavaScript enabled, shows a loading indicator
 * until progress first passes 70, and exposes JsToJava to the page as "Android". After each page
 * finishes, the client injects a script that watches the page's Vue route and reports every route
 * change to tellPath; on the article route it also wires the share button to webviewShare. Links
 * whose URL contains Constraint.urlBlock open in SphereWebViewActivity instead. onCreateView must
 * run first, because it sets the lateinit views that every other method uses.
 */
package com.solvivo.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solvivo.Activity.SearchActivity
import com.solvivo.Activity.SphereWebViewActivity
import com.solvivo.MainActivity
import com.solvivo.R
import com.solvivo.Tools
import com.wang.avi.AVLoadingIndicatorView

class TestWebViewFragment : Fragment() {

    lateinit var _view: View                     //主体View
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var webView: WebView
    lateinit var loadText: TextView
    /**
     * Stays true until progress first passes 70. After that the indicator is never shown again for
     * this fragment instance, even on later page loads.
     */
    var isFirst = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _view = inflater.inflate(R.layout.test_web_view_fragment, container, false)
        progressBar = _view.findViewById(R.id.progressBar)
        loadText = _view.findViewById(R.id.loadtext)
        // Starting visible covers the time before the first progress callback arrives.
        progressBar.visibility = View.VISIBLE
        loadText.visibility = View.VISIBLE
        progressBar.show()
        // initWebView reads _view, so it has to come after the inflate above.
        initWebView()
        return _view
    }

    private fun initWebView() {
        webView = _view.findViewById(R.id.web_view)
        WebView.setWebContentsDebuggingEnabled(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.allowFileAccess = true
        webView.settings.setSupportZoom(true) //设置缩放
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.domStorageEnabled = true;
        webView.settings.databaseEnabled = true;
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
        //设置监听，目的是为了在App内调用网页内容
        webView.webViewClient = MyWebViewClient()

        // The injected script in onPageFinished calls Android.tellPath and Android.webviewShare by
        // this name, so renaming either side breaks the bridge.
        webView.addJavascriptInterface(JsToJava(), "Android")


        WebView.setWebContentsDebuggingEnabled(true)
        loadWeb()
        // 显示加载进度，并记录 window.open 打开的链接
        webView.webChromeClient = object : WebChromeClient(){
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Example: at 50 with isFirst true, the block below reshows the indicator. At 80
                // the indicator is hidden and isFirst is cleared, so the show block is skipped
                // from then on.
                if (newProgress > 70){
                    progressBar.hide()
                    loadText.visibility = View.INVISIBLE
                    isFirst = false
                }
                if (isFirst){
                    activity?.runOnUiThread {
                        progressBar.show()
                        loadText.visibility = View.VISIBLE
                    }
                }

            }
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                println("onCreateWindow->")
                // The safe cast and safe calls turn a message without a WebViewTransport, or one
                // holding no WebView, into null instead of throwing.
                val newWebView: WebView? = (resultMsg?.obj as? WebView.WebViewTransport)?.webView
                val url = newWebView?.url
                println(url)
                // The base WebChromeClient returns false here, so no new window is created. The
                // call is only logged.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }
        }


    }



    public fun loadWeb() {
        // Needs initWebView to have set webView. It is public so code holding the fragment can
        // reload the start page.
        webView.loadUrl(Constraint.findUrl)
    }

    private fun jump(url: String) {
        val intent = Intent(context, SphereWebViewActivity::class.java)
        intent.putExtra("url", url)
        // activity!! throws if the fragment is detached when a link is intercepted.
        Tools.jumpToOtherAcitvity(false, activity!!, intent)
    }

    override fun onStart() {
        super.onStart()
        // view is non-null here because onCreateView returned _view. Each onStart sets fresh
        // listeners, replacing the earlier ones.
        view!!.findViewById<Button>(com.solvivo.sphereviewer.R.id.left_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The canGoBack guard makes the button do nothing at the start of history.
                if (webView.canGoBack()){
                    webView.goBack()
                }
            }
        })
        // Opens SearchActivity, whatever page the WebView is on.
        view!!.findViewById<Button>(com.solvivo.sphereviewer.R.id.right_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, SearchActivity::class.java)
                Tools.jumpToOtherAcitvity(false,activity!!,intent)
            }

        })
    }

    inner class MyWebViewClient: WebViewClient(){
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            println("???????/")
            // The ${'$'} templates put a literal dollar sign into the script, since a bare $ would
            // start Kotlin string interpolation. On /Articalpage the share button sends
            // "shareArtical|url|title", which webviewShare splits into three parts.
            val js = "javascript:" +
                    """
                       document.querySelector("#app").__vue__.${'$'}watch('${'$'}route', function (to, from) {
         console.log(to.path)
         console.log("-->")
         let path = to.path
         if (path === "/Articalpage") {

            console.log(window.location.href)
            var articalTitle = document.querySelector(".articalTitle")
            console.log(articalTitle)
            Android.tellPath(window.location.href);

            let btn = document.querySelector("#shareBtn");
            if (btn != undefined) {
               btn.onclick = function () {
                  let url = window.location.href;
                  let title = "" + document.querySelector(".articalTitle").innerHTML;
                  Android.webviewShare("shareArtical|" + url + "|" + title)
                 }
               }

            } else {
               Android.tellPath(window.location.href);
            }
         })
                """

            // The callback gets the script's result as a JSON string and only prints it.
            webView.evaluateJavascript(js) {
                println(it)
            }

        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
        ): Boolean {
            // A request with no host skips the check and falls through to false, so the WebView
            // loads it itself.
            if (request != null && request.url?.host != null) {
                // Returning true cancels the WebView load after handing the URL to jump. Any other
                // URL loads in place.
                if (request.url.toString().contains(Constraint.urlBlock)) {
                    println(request.url.toString())
                    jump(request.url.toString())
                    return true
                }
            }

            return false
        }

    }
    /**
     * These methods are called on a WebView background thread, so each one posts UI work through
     * runOnUiThread.
     */
    inner class JsToJava{
        @JavascriptInterface
        fun show(msg:String){
            println(msg)
        }
        @JavascriptInterface
        fun tellPath(path: String){
            println("tellPath->"+path)
            // Paths containing "discover" hide the back button and turn off MainActivity's WebView
            // back handling. Every other path turns both on. The host activity must be a
            // MainActivity for the cast. The bridge calls in on a WebView thread, so this runs on the
            // UI thread.
            activity?.runOnUiThread {
                if (path.contains("discover")){
                    view!!.findViewById<Button>(com.solvivo.sphereviewer.R.id.left_btn).visibility = View.INVISIBLE
                    (activity as MainActivity).isControllerWebViewGoBack = false

                }else{
                    view!!.findViewById<Button>(com.solvivo.sphereviewer.R.id.left_btn).visibility = View.VISIBLE
                    (activity as MainActivity).isControllerWebViewGoBack = true
                }
            }
        }
        @JavascriptInterface
        fun webviewShare(message: String){
            // Example: "shareArtical|u|T" splits into three parts, with index 1 the URL and index
            // 2 the title. A title containing "|" yields more than three parts, and the message is
            // then ignored.
            var arr: List<String> = message.split("|")

            if (arr.size == 3){
                // The cast runs on the bridge thread before posting, and it throws if the host
                // activity is not a MainActivity.
                val mainActivity = activity as MainActivity
                this@TestWebViewFragment.activity?.runOnUiThread {
                    -> mainActivity.alertViewShow()
                    mainActivity.shareWechatTitle = arr[2]
                    mainActivity.shareWechatUrl = arr[1]
                }
            }
        }
    }
}
