package com.lanvino.voip.ui.main.settings.bw;

import com.lanvino.common.uiframework.screens.IScreenEnum;

/** The BroadWorks settings in the framework's test activity. */
public enum EBwTestScreen implements IScreenEnum {
    BW_SETTINGS;

    @Override public Class<?> getScreenClass() { return BwSettingsScreen.class; }
    @Override public IScreenEnum getParent() { return null; }
    @Override public void setParent(IScreenEnum parent) {}
}
