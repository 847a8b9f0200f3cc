package com.lanvino.voip.ui.main.dialer;

import com.lanvino.common.uiframework.screens.IScreenEnum;

/** The dialer tests' screens (besides the app's own, EMainScreenList): a coordinator, and a second dialer for a call. */
public enum EDialerTestScreen implements IScreenEnum {
    COORDINATOR(DialerTestHost.Coordinator.class),
    IN_CALL_DIALER(DialerScreen.class);

    private final Class<?> screenClass;
    private IScreenEnum parent;

    EDialerTestScreen(Class<?> screenClass) { this.screenClass = screenClass; }

    @Override public Class<?> getScreenClass() { return screenClass; }
    @Override public IScreenEnum getParent() { return parent; }
    @Override public void setParent(IScreenEnum parent) { this.parent = parent; }
}
