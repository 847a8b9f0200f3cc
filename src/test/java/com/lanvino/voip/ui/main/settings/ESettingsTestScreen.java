/*
 * Names four settings screens as descriptors that the screen framework can navigate to in a test
 * activity, each tied to the screen class it creates. Each constant also stores a parent that the
 * framework sets and reads back. Because enum constants are single instances, that parent persists
 * across tests in the same process.
 */
package com.lanvino.voip.ui.main.settings;

import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;
import com.lanvino.voip.ui.main.settings.developer.DeveloperScreen;
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsScreen;
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerScreen;

/** The settings screens that the tests host in the framework's test activity. */
public enum ESettingsTestScreen implements IScreenEnum {
    ABOUT(AboutScreen.class),
    DEVELOPER(DeveloperScreen.class),
    DEVELOPER_SETTINGS(DeveloperSettingsScreen.class),
    SETTINGS_VIEWER(SettingsViewerScreen.class);

    private final Class<?> screenClass;
    private IScreenEnum parent;

    ESettingsTestScreen(Class<?> screenClass) {
        this.screenClass = screenClass;
    }

    @Override public Class<?> getScreenClass() { return screenClass; }
    @Override public IScreenEnum getParent() { return parent; }
    @Override public void setParent(IScreenEnum parent) { this.parent = parent; }
}
