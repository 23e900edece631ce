/*
 * Caps a ScrollView's height at maxHeightPx while letting it shrink to fit shorter content.
 */
package com.torrorex.callerid

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * A [ScrollView] that never grows beyond a given pixel height — it measures at its
 * natural content height but caps there (scrolling if taller). Unlike a fixed height or a
 * weight that stretches to fill, this lets the view close to its content when it is
 * short and cap + scroll when it is long.
 */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {

    var maxHeightPx: Int = Int.MAX_VALUE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is replaced by AT_MOST maxHeightPx, so content is measured up
        // to the cap and scrolls beyond it.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST),
        )
    }
}
