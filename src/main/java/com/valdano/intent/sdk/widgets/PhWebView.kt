package com.valdano.intent.sdk.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The pay page's web view; the page's JavaScript calls the SDK's interfaces, so it runs here.
 */
@SuppressLint("SetJavaScriptEnabled")
class PhWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
