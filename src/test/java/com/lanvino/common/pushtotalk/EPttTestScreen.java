package com.lanvino.common.pushtotalk;

import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.ptt.PttCallScreen;

/** The PTT call screen, shown in the framework's test activity (the app's screen list is not in the build yet). */
public enum EPttTestScreen implements IScreenEnum {
    PTT_CALL;

    @Override public Class<?> getScreenClass() { return PttCallScreen.class; }
    @Override public IScreenEnum getParent() { return null; }
    @Override public void setParent(IScreenEnum parent) {}
}
