/*
 * Passes every touch a RecyclerView sees through a gesture detector, and reports show-press and
 * long-press gestures to subclasses as the view holder of the item under the finger. It never
 * intercepts, so scrolling and child clicks carry on normally. A gesture over empty space produces
 * no callback.
 */
package com.brivono.palm.util

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView

abstract class BaseCustomItemTouchListener(
    private val recyclerView: RecyclerView
) : RecyclerView.OnItemTouchListener {

    private val gestureDetector = GestureDetectorCompat(recyclerView.context, ItemTouchHelperGestureListener())

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Feeding the detector here is required: since this returns false, the RecyclerView never
        // sends this gesture to onTouchEvent below.
        gestureDetector.onTouchEvent(e)
        return false
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // Do nothing
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        gestureDetector.onTouchEvent(e)
    }

    abstract fun onItemShowPress(viewHolder: RecyclerView.ViewHolder?)

    abstract fun onItemLongPress(viewHolder: RecyclerView.ViewHolder?)

    private inner class ItemTouchHelperGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            val child = recyclerView.findChildViewUnder(e.x, e.y)
            if (child != null) {
                val vh = recyclerView.getChildViewHolder(child)
                onItemLongPress(vh)
            }
        }

        override fun onShowPress(e: MotionEvent) {
            val child = recyclerView.findChildViewUnder(e.x, e.y)
            if (child != null) {
                val vh = recyclerView.getChildViewHolder(child)
                onItemShowPress(vh)
            }
            super.onShowPress(e)
        }
    }
}
