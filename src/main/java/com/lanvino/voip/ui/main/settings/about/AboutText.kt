package com.lanvino.voip.ui.main.settings.about

import android.text.Spanned

/** A row of the About screen: its text, or [spanned] text with a link (a row that can be tapped). */
class AboutText(val text: CharSequence, val spanned: Spanned? = null, val alignStart: Boolean = false)
