package com.lanvino.common.util

import android.text.style.UnderlineSpan

object LinkifyUtils {
    /**
     * Marks a link in an instant message. It is no ClickableSpan: a tap on it is consumed without opening it
     * (LongClickLinkMovementMethod), the message's own handlers act on it.
     */
    class ImAdapterUrlSpan : UnderlineSpan()
}
