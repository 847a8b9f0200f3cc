package com.lanvino.voip.ui.main.dialer;

import com.lanvino.common.uiframework.screens.IScreenEnum;

/** The dialer tests' screen besides the app's own (EMainScreenList): a second dialer, for a call's keys. */
public enum EDialerTestScreen implements IScreenEnum {
    IN_CALL_DIALER(DialerScreen.class);

    private final Class<?> screenClass;
    private IScreenEnum parent;

    EDialerTestScreen(Class<?> screenClass) { this.screenClass = screenClass; }

    @Override public Class<?> getScreenClass() { return screenClass; }
    @Override public IScreenEnum getParent() { return parent; }
    @Override public void setParent(IScreenEnum parent) { this.parent = parent; }
}
