/*
 * Caps a LinearLayout's measurement by tightening the incoming measure specs before LinearLayout
 * measures. The minimums use the View's own minimumWidth and minimumHeight.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.widget.LinearLayout
import kotlin.math.min

/**
 * A LinearLayout kept within minimum and maximum sizes in pixels; 0 means no limit.
 */
class PLYStackLayout(context: Context) : LinearLayout(context) {
    private var maxWidth = 0
    private var maxHeight = 0

    fun setParams(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int) {
        minimumWidth = minWidth
        minimumHeight = minHeight
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(limit(widthMeasureSpec, maxWidth), limit(heightMeasureSpec, maxHeight))
    }

    private fun limit(measureSpec: Int, max: Int): Int {
        if (max <= 0) return measureSpec
        return when (MeasureSpec.getMode(measureSpec)) {
            // An unbounded spec becomes AT_MOST max. A bounded spec keeps its mode and takes the
            // smaller size; for example, EXACTLY 800 with a max of 600 gives EXACTLY 600.
            MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
            else -> MeasureSpec.makeMeasureSpec(min(MeasureSpec.getSize(measureSpec), max), MeasureSpec.getMode(measureSpec))
        }
    }
}
