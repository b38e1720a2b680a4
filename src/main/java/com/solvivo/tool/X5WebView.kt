package com.solvivo.tool

import android.content.Context
import android.util.AttributeSet
import com.tencent.smtt.sdk.WebView

/**
 * The X5 (Tencent TBS) web view the viewer layout inflates. SphereWebViewActivity configures its
 * settings and clients itself.
 */
class X5WebView : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
