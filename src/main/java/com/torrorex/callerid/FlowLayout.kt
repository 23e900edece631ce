/*
 * Arranges children left to right in rows, starting a new row when the next child would run past
 * the right padding. onMeasure and onLayout each walk the visible children in order: the first
 * sums row heights into a total height, and the second places each child. A row is as tall as its
 * tallest child including vertical margins, and the layout always takes the full width from its
 * spec. The casts to MarginLayoutParams rely on the layout-param overrides at the end.
 */
package com.torrorex.callerid

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        var curLeft = paddingLeft
        // This holds the top of the current row, starting at the top padding, and grows by each
        // finished row's height.
        var curTop = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val cw = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val ch = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The curLeft > paddingLeft test puts a child wider than the row on the current row
            // instead of emitting an empty row first. For example, with width 300, padding 10 and
            // children 120 wide, the second child ends at 250, and the third would need 380, so it
            // wraps.
            if ((curLeft + cw + paddingRight) > maxWidth && curLeft > paddingLeft) {
                curLeft = paddingLeft
                curTop += rowHeight
                rowHeight = 0
            }
            curLeft += cw
            rowHeight = max(rowHeight, ch)
        }
        // Width is always the spec's size, whatever its mode. Only the height is resolved against
        // its spec, so an exact or at-most height caps the summed rows.
        val height = curTop + rowHeight + paddingBottom
        setMeasuredDimension(maxWidth, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val availWidth = r - l
        var curLeft = paddingLeft
        var curTop = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val cw = child.measuredWidth
            val ch = child.measuredHeight
            if ((curLeft + lp.leftMargin + cw + lp.rightMargin + paddingRight) > availWidth && curLeft > paddingLeft) {
                curLeft = paddingLeft
                curTop += rowHeight
                rowHeight = 0
            }
            val cLeft = curLeft + lp.leftMargin
            val cTop = curTop + lp.topMargin
            child.layout(cLeft, cTop, cLeft + cw, cTop + ch)
            curLeft = cLeft + cw + lp.rightMargin
            // Vertical margins are included so the next row starts below the tallest child's
            // bottom margin.
            rowHeight = max(rowHeight, ch + lp.topMargin + lp.bottomMargin)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet) = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams?) = MarginLayoutParams(p)
    override fun generateDefaultLayoutParams() = MarginLayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
    )
    /**
     * Rejecting other params makes ViewGroup convert them through generateLayoutParams when a
     * child is added, which is what keeps the casts above from failing.
     */
    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams
}
