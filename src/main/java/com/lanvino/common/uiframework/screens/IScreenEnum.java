package com.lanvino.common.uiframework.screens;

import java.io.Serializable;

/**
 * Names a screen. Implemented by enums (Java enums: AbstractScreen calls name() on it, which a Kotlin enum cannot
 * implement). Each constant carries the AbstractScreen subclass that ScreenManager creates for it, and the screen that
 * "up" leads to from it; the parent may be changed at run time.
 */
public interface IScreenEnum extends Serializable {

    String name();

    /** The AbstractScreen subclass shown for this descriptor; it needs a no-argument constructor. */
    Class<?> getScreenClass();

    IScreenEnum getParent();

    void setParent(IScreenEnum parent);
}
