package com.lanvino.common.uiframework.branding

/** Colours that no branding setting changes. */
object HardcodedColors {
    /** Tint of incoming message bubbles under the dark theme. */
    const val darkModeIncomingImBubble: Int = 0xFF37474F.toInt()
}
