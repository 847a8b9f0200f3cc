package com.lanvino.voip.ui.call;

import com.lanvino.common.uiframework.screens.IScreenEnum;

/** The call screen as its activity's coordinator (the app's screen list waits for the main screens). */
public enum ECallTestScreen implements IScreenEnum {
    CALL_COORDINATOR;

    @Override public Class<?> getScreenClass() { return CallCoordinatorScreen.class; }
    @Override public IScreenEnum getParent() { return null; }
    @Override public void setParent(IScreenEnum parent) {}
}
