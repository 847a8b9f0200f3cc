/*
 * Turns one setting from Settings into a StateFlow. A callbackFlow attaches an observer for just
 * that setting and sends a fresh read on each change, and stateIn starts collecting at once in the
 * given scope, with the current value as the first state. The four subclasses differ only in which
 * typed getter they read with.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.stateIn
import java.util.EnumSet

/** The current value of one setting as a StateFlow, kept up to date while scope is active. */
abstract class SettingStateFlow<T>(scope: CoroutineScope, settings: Settings, setting: ESetting, read: () -> T) {
    /**
     * Eagerly collects right away, so the observer is attached while the object is built and stays
     * attached until scope is cancelled. A read equal to the current state emits nothing.
     */
    val stateFlow: StateFlow<T> = callbackFlow {
        // trySend does not suspend, so the callback can call it. The callback ignores what changed
        // and reads the value again.
        val observer = ISettingsObserver { trySend(read()) }
        settings.attachWeakObserver(observer, EnumSet.of(setting))
        // a change made before the observer was attached
        send(read())
        // awaitClose keeps the flow open until stateIn's collection is cancelled with scope, and
        // then detaches the observer.
        awaitClose { settings.detachObserver(observer) }
    }.stateIn(scope, SharingStarted.Eagerly, read())
}

class BoolSettingStateFlow(scope: CoroutineScope, settings: Settings, setting: ESetting) :
    SettingStateFlow<Boolean>(scope, settings, setting, { settings.getBool(setting) })

class StringSettingStateFlow(scope: CoroutineScope, settings: Settings, setting: ESetting) :
    SettingStateFlow<String>(scope, settings, setting, { settings.getStr(setting) })

class IntSettingStateFlow(scope: CoroutineScope, settings: Settings, setting: ESetting) :
    SettingStateFlow<Int>(scope, settings, setting, { settings.getInt(setting) })

/**
 * cls goes to getEnum on every read, because E alone is erased at run time.
 */
class EnumSettingStateFlow<E : Enum<E>>(scope: CoroutineScope, settings: Settings, setting: ESetting, cls: Class<E>) :
    SettingStateFlow<E>(scope, settings, setting, { settings.getEnum(setting, cls) })
