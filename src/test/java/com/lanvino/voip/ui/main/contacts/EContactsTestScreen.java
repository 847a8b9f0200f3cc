package com.lanvino.voip.ui.main.contacts;

import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.shared.pickers.FavoritePickerScreen;

/** The favorites screens, shown by the framework's test activity until the app's screen list is in the build. */
public enum EContactsTestScreen implements IScreenEnum {
    FAVORITES(FavoriteTabScreen.class),
    PICKER(FavoritePickerScreen.class);

    private final Class<?> screenClass;

    EContactsTestScreen(Class<?> screenClass) {
        this.screenClass = screenClass;
    }

    @Override public Class<?> getScreenClass() { return screenClass; }
    @Override public IScreenEnum getParent() { return null; }
    @Override public void setParent(IScreenEnum parent) {}
}
