package com.lanvino.common.controller.settings.core

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ESettingOwner
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin
import com.lanvino.common.controller.settings.core.storage.ISettingsStorage
import com.lanvino.common.controller.settings.core.storage.SettingsDbStorage
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.controller.settings.core.upgrade.SettingsUpgradeData
import com.lanvino.common.controller.settings.core.utils.AbstractSettingsReader
import com.lanvino.common.controller.settings.core.utils.SettingsLog
import java.util.Collections
import java.util.EnumMap
import java.util.EnumSet
import java.util.WeakHashMap

/**
 * The app's settings. A setting reads its stored value, else its branded default (SettingDefaults).
 * Values are stored per owner: an Application setting under the owner "", a User setting under the
 * current owner (the signed-in user, "" when none). A change is stored at once and told to the
 * observers attached for that setting.
 */
class Settings(context: Context) : AbstractSettingsReader<ESetting>(), ISettings<ESetting> {

    private val defaults = SettingDefaults.get(context)

    val storage: ISettingsStorage = SettingsDbStorage(context.applicationContext)

    private val state = context.applicationContext.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE)

    private val lock = Any()

    private val stored = HashMap<String, EnumMap<ESetting, SettingData>>()

    private val observers = WeakHashMap<ISettingsObserver, MutableSet<ESetting>>()

    private val ownerObservers = Collections.newSetFromMap(WeakHashMap<ISettingsOwnerObserver, Boolean>())

    @Volatile
    private var currentOwner: String = state.getString(KEY_OWNER, "")!!

    /** Whose User settings are read and written. Setting another owner tells the owner observers, and
     * the settings observers of each setting whose value differs for the new owner. */
    var owner: String
        get() = currentOwner
        set(value) {
            val changed = EnumSet.noneOf(ESetting::class.java)
            synchronized(lock) {
                if (value == currentOwner) return
                val userSettings = ESetting.entries.filter { it.owner == ESettingOwner.User }
                val before = userSettings.associateWith { getSettingValue(it).serialize() }
                currentOwner = value
                state.edit().putString(KEY_OWNER, value).apply()
                userSettings.filterTo(changed) { getSettingValue(it).serialize() != before[it] }
            }
            SettingsLog.i(TAG, "Owner changed")
            synchronized(lock) { ownerObservers.toList() }.forEach { it.onOwnerChanged() }
            if (changed.isNotEmpty()) notifyObservers(changed)
            SettingsObservable.publish(this)
        }

    init {
        load(context)
        SettingsObservable.publish(this)
    }

    /**
     * Reads the storage, settling conflicts left by an older app version, then drops the stored values
     * of the forced settings: those the branding forces for revisions not yet applied, and those
     * always forced.
     */
    private fun load(context: Context) {
        val upgradeData = SettingsUpgradeData(storage)
        upgradeData.resolveConflicts()
        for (ownerName in upgradeData.ownerNames) {
            val values = stored.getOrPut(ownerName) { EnumMap(ESetting::class.java) }
            for (data in upgradeData.getOwnerSettings(ownerName).all.values) {
                data.setting?.let { values[it] = data }
            }
        }

        val forced = EnumSet.noneOf(ESetting::class.java)
        defaults.alwaysForcedSettings.filterNotNullTo(forced)
        val forceData = defaults.getForceData(context)
        if (forceData != null) {
            forced.addAll(forceData.getForcedSettings(state.getInt(KEY_FORCE_REVISION, 0)))
            state.edit().putInt(KEY_FORCE_REVISION, forceData.getForceRevision()).apply()
        }
        for (values in stored.values) {
            for (setting in forced) {
                values.remove(setting)?.let { storage.delete(it) }
            }
        }
    }

    private fun ownerOf(setting: ESetting) = if (setting.owner == ESettingOwner.User) currentOwner else ""

    override fun getSettingValue(setting: ESetting): AbstractSettingValue =
        synchronized(lock) { stored[ownerOf(setting)]?.get(setting)?.value } ?: getDefaultValue(setting)

    override fun getDefaultValue(setting: ESetting): AbstractSettingValue = defaults.getSettingValue(setting)

    fun set(setting: ESetting, value: Boolean) = setValue(setting, value)

    override fun set(setting: ESetting, value: Int) = setValue(setting, value)

    fun set(setting: ESetting, value: Long) = setValue(setting, value)

    fun set(setting: ESetting, value: Float) = setValue(setting, value)

    override fun set(setting: ESetting, value: String?) = setValue(setting, value)

    fun set(setting: ESetting, value: Enum<*>) = setValue(setting, value)

    private fun setValue(setting: ESetting, value: Any?) {
        val settingValue = setting.type.instance
        settingValue.assign(value)
        set(setting, ownerOf(setting), settingValue, true)
    }

    /**
     * Stores value (of the setting's type, else this throws) for the given owner, unless it equals
     * what that owner reads already. With notify, and when owner is the one the setting is read for,
     * the observers of the setting are told.
     */
    fun set(setting: ESetting, owner: String, value: AbstractSettingValue, notify: Boolean) {
        synchronized(lock) {
            val values = stored.getOrPut(owner) { EnumMap(ESetting::class.java) }
            val old = values[setting]
            if ((old?.value ?: defaults.getSettingValue(setting)).serialize() == value.serialize()) return
            val data = old ?: SettingData(setting, owner, value, ESettingDataOrigin.User)
            data.setValue(value)
            data.serialize(false)
            storage.write(data)
            values[setting] = data
        }
        if (notify && owner == ownerOf(setting)) notifyObservers(EnumSet.of(setting))
    }

    private fun notifyObservers(changed: Set<ESetting>) {
        val targets = synchronized(lock) {
            observers.mapNotNull { (observer, watched) ->
                changed.filterTo(EnumSet.noneOf(ESetting::class.java)) { it in watched }.takeIf { it.isNotEmpty() }?.let { observer to it }
            }
        }
        targets.forEach { (observer, settings) -> observer.onSettingsChanged(settings) }
    }

    /** Attaches the observer, held weakly, for the given settings (added to any it has already). */
    fun attachWeakObserver(observer: ISettingsObserver, settings: Set<ESetting>) {
        synchronized(lock) { observers.getOrPut(observer) { HashSet() }.addAll(settings) }
    }

    fun detachObserver(observer: ISettingsObserver) {
        synchronized(lock) { observers.remove(observer) }
    }

    fun attachWeakOwnerObserver(observer: ISettingsOwnerObserver) {
        synchronized(lock) { ownerObservers.add(observer) }
    }

    fun detachOwnerObserver(observer: ISettingsOwnerObserver) {
        synchronized(lock) { ownerObservers.remove(observer) }
    }

    fun getAccountTemplatesProvider(): SettingDefaults = defaults

    companion object {
        private const val TAG = "Settings"
        private const val STATE_PREFERENCES = "settings_state"
        private const val KEY_OWNER = "owner"
        private const val KEY_FORCE_REVISION = "forceRevision"

        @Volatile
        private var instance: Settings? = null

        /** The app's Settings, created on first use. */
        @JvmStatic
        fun get(context: Context): Settings =
            instance ?: synchronized(this) { instance ?: Settings(context.applicationContext).also { instance = it } }
    }
}
