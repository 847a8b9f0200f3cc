package com.lanvino.common.uiframework.popups

/** Something other than a plain container that hosts a screen: a dialog or a pager. */
interface ScreenHolder
