package com.lanvino.voip.ui.main.calllog.callloglist;

import com.lanvino.common.uiframework.screens.IScreenEnum;

/** The call history in the framework's test activity. */
public enum ECallLogTestScreen implements IScreenEnum {
    CALL_LOG;

    @Override public Class<?> getScreenClass() { return CallLogListScreen.class; }
    @Override public IScreenEnum getParent() { return null; }
    @Override public void setParent(IScreenEnum parent) {}
}
