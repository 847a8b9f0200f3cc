/*
 * Enum of the screen descriptors used by the framework tests; each one pairs a screen class with
 * an optional parent descriptor.
 */
package com.lanvino.common.uiframework.screens;

/** The screens of the framework tests (a Java enum, as IScreenEnum asks). */
public enum ETestScreen implements IScreenEnum {
    COORDINATOR(TestScreens.Coordinator.class, null),
    HOME(TestScreens.Home.class, null),
    /**
     * DETAIL reuses the Home class but has HOME as parent, which the screen tests rely on for the
     * up icon and for back returning to HOME.
     */
    DETAIL(TestScreens.Home.class, HOME),
    PICKER(TestScreens.Picker.class, null);

    private final Class<?> screenClass;
    private IScreenEnum parent;

    ETestScreen(Class<?> screenClass, IScreenEnum parent) {
        this.screenClass = screenClass;
        this.parent = parent;
    }

    @Override public Class<?> getScreenClass() { return screenClass; }
    @Override public IScreenEnum getParent() { return parent; }
    @Override public void setParent(IScreenEnum parent) { this.parent = parent; }
}
