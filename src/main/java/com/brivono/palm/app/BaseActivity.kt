package com.brivono.palm.app

import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.brivono.palm.util.PermissionsListener
import com.brivono.palm.util.PermissionsUtils
import com.brivono.palm.view.TitleBarView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus

/**
 * Sets the layout, registers EventBus when asked, runs initData, and keeps the screen's
 * permission requests and Rx subscriptions.
 */
abstract class BaseActivity : AppCompatActivity() {

    private val permissionsUtils = PermissionsUtils()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFullScreen()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if (showTitleBar()) {
            // The title bar stands above the screen's own layout.
            val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            root.addView(TitleBarView(this).apply { title = this@BaseActivity.title })
            layoutInflater.inflate(getLayoutId(savedInstanceState), root, true)
            setContentView(root)
        } else {
            setContentView(getLayoutId(savedInstanceState))
        }
        if (useEventBus()) {
            EventBus.getDefault().register(this)
        }
        initData(savedInstanceState)
    }

    abstract fun getLayoutId(savedInstanceState: Bundle?): Int

    abstract fun initData(savedInstanceState: Bundle?)

    /** Most layouts draw their own back button (ivBack), so the default is no TitleBarView. */
    open fun showTitleBar(): Boolean = false

    open fun isFullScreen(): Boolean = false

    /** When true, the screen is registered with EventBus between onCreate and onDestroy. */
    open fun useEventBus(): Boolean = false

    fun requestPermissions(permissions: Array<String>, listener: PermissionsListener) {
        permissionsUtils.requestPermissions(this, permissions, listener)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionsUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (useEventBus()) {
            EventBus.getDefault().unregister(this)
        }
        disposables.clear()
        permissionsUtils.clearListener()
    }
}
