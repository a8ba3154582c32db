/*
 * Builds view rectangles as [x, y, width, height] arrays from window coordinates, shifted by a top
 * padding or taken relative to another view, and searches view trees by class.
 */
package com.smartadserver.android.library.util

import android.view.View
import android.view.ViewGroup

/**
 * Convenience utility class for View manipulation
 */
internal object SASViewUtil {
    @JvmStatic
    fun getRectRelativeToVisibleRect(view: View, topPadding: Int): IntArray {
        val windowLocation = IntArray(2)
        view.getLocationInWindow(windowLocation)
        // Only y is shifted: a view at window position (10, 120) with topPadding 20 gives [10,
        // 100, width, height].
        return intArrayOf(windowLocation[0], windowLocation[1] - topPadding, view.width, view.height)
    }

    @JvmStatic
    fun getRectRelativeToOtherView(view: View, otherView: View): IntArray {
        val viewWindowLocation = IntArray(2)
        view.getLocationInWindow(viewWindowLocation)
        val otherViewWindowLocation = IntArray(2)
        otherView.getLocationInWindow(otherViewWindowLocation)
        // Both positions are measured in window coordinates, so their difference is view's offset
        // from otherView.
        return intArrayOf(viewWindowLocation[0] - otherViewWindowLocation[0], viewWindowLocation[1] - otherViewWindowLocation[1], view.width, view.height)
    }

    @JvmStatic
    fun <V : View> findSubViewOfClass(view: View, ofClass: Class<V>): V? {
        // view is already the correct type
        if (ofClass.isAssignableFrom(view.javaClass)) {
            return ofClass.cast(view)
        }

        // else check subviews
        if (view is ViewGroup) {
            val childCount = view.childCount
            // Depth-first search in child order, so the first match inside an earlier child wins
            // over later siblings.
            for (i in 0 until childCount) {
                val result = findSubViewOfClass(view.getChildAt(i), ofClass)
                if (result != null) return result
            }
        }
        return null
    }

    @JvmStatic
    fun getViewIndexInParent(view: View): Int {
        val parentView = view.parent
        if (parentView != null && parentView is ViewGroup) {
            return parentView.indexOfChild(view)
        }
        // -1 when the view has no parent or its parent is not a ViewGroup.
        return -1
    }
}
