/*
 * Adds click helpers to any View that drop a click arriving sooner than a per-view delay after the
 * previous one. The delay and the last click time are stored in the view's tags, so every helper
 * on that view shares them. Each call to singleClick, clickWithTrigger or withTrigger overwrites
 * the delay.
 */
@file:JvmName("ClickKt")

package com.brivono.palm.util

import android.view.View

fun <T : View> T.click(block: (T) -> Unit) {
    setOnClickListener {
        if (isClickAllowed()) {
            block(it as T)
        }
    }
}

/**
 * View的全局检测, 所有一定时间内的高频操作都会屏蔽
 * 判断距离上次点击的间隔是否达到Tag中设置的触发延迟，并记录本次点击时间
 */
private fun <T : View> T.isClickAllowed(): Boolean {
    val currentTimeMillis = System.currentTimeMillis()
    // On the first click lastClickTime is 0, so the elapsed time is large and the click passes.
    // With no delay set, the value is -1 and every click passes.
    val elapsedTime = currentTimeMillis - lastClickTime
    val isElapsed = elapsedTime >= triggerDelay
    // The time is recorded even for rejected clicks. With a 500 ms delay, taps at 0, 300 and 600
    // ms let only the first through, because each gap is 300.
    lastClickTime = currentTimeMillis
    return isElapsed
}

/**
 * 获取触发延迟
 * 获取Tag中的triggerDelay（没有则默认为-1）
 */
private var <T : View> T.triggerDelay: Long
    get() = if (getTag(1123461123) != null) getTag(1123461123) as Long else -1L
    set(value) = setTag(1123461123, value)


/**
 * 获取上次点击的时间戳
 */
private var <T : View> T.lastClickTime: Long
    get() = if (getTag(1123460103) != null) getTag(1123460103) as Long else 0L
    set(value) = setTag(1123460103, value)

/**
 * 为控件设置触发延迟，单位为毫秒
 * 判断距离上次点击是否在指定的delay时间内
 */
fun <T : View> T.clickWithTrigger(delay: Long = 600, block: (T) -> Unit) {
    triggerDelay = delay
    click {
        block(it)
    }
}


/**
 * 为控件设置触发延迟，单位为毫秒
 */
fun <T : View> T.singleClick(delay: Long = 500, block: (T) -> Unit) {
    triggerDelay = delay
    click {
        block(it)
    }
}

/**
 * 为控件设置动态触发延迟，支持链式调用
 */
fun <T : View> T.withTrigger(delay: Long = 600): T {
    triggerDelay = delay
    return this
}
