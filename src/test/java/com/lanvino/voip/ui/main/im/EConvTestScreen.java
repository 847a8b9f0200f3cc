package com.lanvino.voip.ui.main.im;

import com.lanvino.common.uiframework.screens.IScreenEnum;

/** The conversation screen inside a test coordinator (the app's screen list waits for the main screens). */
public enum EConvTestScreen implements IScreenEnum {
    COORDINATOR(ConvTestCoordinator.class),
    CONVERSATION(ConvScreen.class);

    private final Class<?> screenClass;

    EConvTestScreen(Class<?> screenClass) { this.screenClass = screenClass; }

    @Override public Class<?> getScreenClass() { return screenClass; }
    @Override public IScreenEnum getParent() { return null; }
    @Override public void setParent(IScreenEnum parent) {}
}
