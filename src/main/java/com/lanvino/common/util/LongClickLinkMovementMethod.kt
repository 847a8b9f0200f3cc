/*
 * A LinkMovementMethod that treats a touch as a click only when the finger lifts within the system
 * long-press timeout. On a short tap over a ClickableSpan, the first span's onClick runs. A short
 * tap on text with no span is passed to the optional parent view's performClick. Longer presses
 * over a link are consumed and trigger no click.
 */
package com.lanvino.common.util

import android.text.Layout
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView

class LongClickLinkMovementMethod : LinkMovementMethod {
    private var parentView: View? = null
    private var lastX = 0
    private var lastY = 0
    private var lastClickTime: Long = 0

    constructor ()	{

    }

    constructor ( parentView: View )	{
        this.parentView = parentView
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action: Int = event.action

        // DOWN only records the time and then falls through to super; the click decision is made
        // on UP.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            val x = event.x.toInt()
            val y = event.y.toInt()

            lastX = x
            lastY = y

            var x0 = x
            var y0 = y

            // Moves the touch point into layout coordinates: subtract padding, then add scroll.
            // For example, x=120 with 16 left padding and scrollX 0 gives 104.
            x0 -= widget.totalPaddingLeft
            y0 -= widget.totalPaddingTop

            x0 += widget.scrollX
            y0 += widget.scrollY

            val layout : Layout = widget.layout
            val found = layout.getLineForVertical( y0 )
            val offset = layout.getOffsetForHorizontal( found, x0.toFloat() )

            // A zero-length range returns the spans covering the character at that offset.
            val link = buffer.getSpans( offset, offset, ClickableSpan::class.java )
            val link2 = buffer.getSpans( offset, offset, LinkifyUtils.ImAdapterUrlSpan::class.java )

            when( action )
            {
            MotionEvent.ACTION_DOWN ->
                lastClickTime = System.currentTimeMillis();
            MotionEvent.ACTION_UP ->
                if( link != null && link.isNotEmpty() || link2 != null && link2.isNotEmpty() )	{
                    if (System.currentTimeMillis() - lastClickTime < LONG_CLICK_DELAY && !link.isNullOrEmpty())
                        link[0].onClick( widget )
                    return true
                }
                else if ( parentView != null && System.currentTimeMillis() - lastClickTime < LONG_CLICK_DELAY )	{
                    parentView!!.performClick()
                    return true
                }
            }
        }

        // Moves, cancels and unmatched or long UP events get the default handling.
        return super.onTouchEvent( widget, buffer, event )
    }

    companion object {
        /**
         * The timeout is read once, when the class is first used.
         */
        private val LONG_CLICK_DELAY = ViewConfiguration.getLongPressTimeout().toLong()
    }
}
