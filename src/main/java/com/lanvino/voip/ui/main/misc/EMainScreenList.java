package com.lanvino.voip.ui.main.misc;

import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.CallCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.MainCoordinatorScreen;

/**
 * The app's screens. Each names the AbstractScreen shown for it; a screen that is not written yet has none, and the
 * coordinator does not go to it. The parent ("up") is set where the code decides it.
 */
public enum EMainScreenList implements IScreenEnum {
    MAIN_COORDINATOR(MainCoordinatorScreen.class),
    CALL_COORDINATOR(CallCoordinatorScreen.class),
    WIZARD_COORDINATOR(null),
    /** The main coordinator's first screen. */
    DIALER(null),
    ACCOUNT_SELECT(null),
    BROADWORKS_TAB_SCREEN(null),
    CALL_REMINDER_DELAY_SCREEN(null),
    CONTACT_TAB_SCREEN(null),
    CONVERSATION(null),
    FAVORITE_TAB_SCREEN(null),
    FRIEND_TAB_SCREEN(null),
    GENBAND_DIRECTORY_TAB_SCREEN(null),
    LDAP_TAB_SCREEN(null),
    QUICK_START(null),
    ROSTER_TAB_SCREEN(null),
    SETTINGS(null),
    SINGLE_COLOR_PICKER(null),
    STAR_CODES(null),
    TEAMS_TAB_SCREEN(null),
    WEBVIEW(null);

    private final Class<?> screenClass;
    private IScreenEnum parent;

    EMainScreenList(Class<?> screenClass) {
        this.screenClass = screenClass;
    }

    @Override
    public Class<?> getScreenClass() {
        return screenClass;
    }

    @Override
    public IScreenEnum getParent() {
        return parent;
    }

    @Override
    public void setParent(IScreenEnum parent) {
        this.parent = parent;
    }
}
