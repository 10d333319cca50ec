package com.brivono.palm.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.brivono.palm.R
import com.brivono.palm.app.BaseActivity
import com.brivono.palm.util.WebBridgeUtil
import com.github.lzyzsd.jsbridge.BridgeWebView

/**
 * Shows the page given by the "url" extra, with the JS bridge of WebBridgeUtil. The title follows
 * the page's title.
 */
class WebViewActivity : BaseActivity() {

    private var webView: BridgeWebView? = null
    private var webBridgeUtil: WebBridgeUtil? = null

    override fun getLayoutId(savedInstanceState: Bundle?): Int = R.layout.activity_web_view

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData(savedInstanceState: Bundle?) {
        val webView = findViewById<BridgeWebView>(R.id.webView)
        this.webView = webView
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                findViewById<TextView>(R.id.tvTitle).text = title
            }
        }
        webBridgeUtil = WebBridgeUtil().also { it.registerHandler(this, webView) }
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    /**
     * Shows text as the title bar's right-hand label (the bridge's setTitleBarRightButton).
     */
    fun setTitleRight(text: String) {
        val tvRight = findViewById<TextView>(R.id.tvRight)
        tvRight.text = text
        tvRight.visibility = View.VISIBLE
    }

    /**
     * Hides the title bar, for pages that draw their own.
     */
    fun hintTitle() {
        (findViewById<View>(R.id.tvTitle).parent as View).visibility = View.GONE
    }

    override fun onDestroy() {
        webBridgeUtil?.onDestroy()
        webBridgeUtil = null
        webView?.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * A null context (e.g. a detached dialog's) starts nothing.
         */
        fun start(context: Context?, url: String?) {
            if (context == null) return
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
