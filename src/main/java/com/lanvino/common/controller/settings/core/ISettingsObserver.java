package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Told of changes to the settings it was attached for. A Java interface, so that Kotlin
 * implementations may take the set as Set or MutableSet.
 */
public interface ISettingsObserver {
    void onSettingsChanged(Set<ESetting> changedSettings);
}
