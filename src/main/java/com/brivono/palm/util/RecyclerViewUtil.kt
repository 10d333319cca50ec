/*
 * Notifies a callback when a RecyclerView has scrolled close to the end of its content.
 * addOnScrollBottomListener attaches a scroll listener that runs isAtBottom after each scroll
 * event. The callback is invoked every time that check holds.
 */
package com.brivono.palm.util

import androidx.recyclerview.widget.RecyclerView

object RecyclerViewUtil {
    const val CODE_FIRST = 100

    @Suppress("unused")
    const val CODE_SECOND = 101

    /**
     * 滑动到接近底部时回调
     * @param recyclerView 目标recyclerView
     * @param onScrollBottomListener 监听回调
     */
    fun addOnScrollBottomListener(
        recyclerView: RecyclerView,
        onScrollBottomListener: OnScrollBottomListener
        ) {

        // 只要滑动到底就监听
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // onScrolled runs for every scroll step, so onBottomReached can fire many times while
            // the list stays near the end.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (isAtBottom(recyclerView)) {
                    onScrollBottomListener.onBottomReached()
                }

            }
        })
    }

    /** 执行的回调  */
    fun interface OnScrollBottomListener {
        /**
         * Declared as a fun interface so callers can pass a lambda.
         */
        fun onBottomReached()
    }

    // 判断是否接近底部
    fun isAtBottom(view: RecyclerView?): Boolean {
        // A null view gives false. Otherwise the result is true when less than one more screen
        // remains below the viewport. Example: range 3000, extent 1000 and offset 1000 give 1000 +
        // 2000 >= 3000, which is true.
        return if (view == null) {
            false
        } else {
            // 计算垂直方向上的滚动范围
            val verticalScrollRange = view.computeVerticalScrollRange()
            // 计算垂直方向上的当前滚动偏移量
            val verticalScrollTop = view.computeVerticalScrollOffset()
            // 计算垂直方向上单屏可以显示的滚动范围
            val verticalScrollExtent = view.computeVerticalScrollExtent()
            // 距离底部不足一屏时返回true
            verticalScrollTop + verticalScrollExtent * 2 >= verticalScrollRange
        }
    }
}
