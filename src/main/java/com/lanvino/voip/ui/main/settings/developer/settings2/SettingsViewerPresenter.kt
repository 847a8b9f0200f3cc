/*
 * Turns the settings stored for one owner into a filtered, name-sorted list with index clusters,
 * exposed as a flow of AdapterData. Three inputs feed the list: a refresh signal, an owner string
 * and a filter string, and the owner and filter both start empty. The refresh signal builds a new
 * SettingsUpgradeData from storage on the IO dispatcher. combine rebuilds the list whenever any
 * input changes, and each result is stored in cachedAdapterData.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import com.lanvino.common.controller.settings.core.SettingData
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.storage.ISettingsStorage
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.controller.settings.core.upgrade.SettingsUpgradeData
import com.lanvino.common.controller.settings.core.utils.SettingsJsonEncoder
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.customelements.calcClusters
import com.lanvino.common.kotlin.SignalFlowWithInitialValue
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class SettingsViewerPresenter : AbstractKotlinPresenter() {

    /**
     * Read from BriaGraph on every access rather than captured once, and storage below follows the
     * same pattern.
     */
    private val settings : Settings get() = BriaGraph.settings
    internal val storage : ISettingsStorage get() = settings.storage
    private val ownerMutableStateFlow = MutableStateFlow("")
    private val filterMutableStateFlow = MutableStateFlow("")
    /**
     * Each emission, sent through refresh(), makes settingsUpgradeStateFlow build a new
     * SettingsUpgradeData from storage.
     */
    private val settingsUpgradeSignalMutableStateFlow = SignalFlowWithInitialValue()

    class Item() {
        var id: Long = 0
        var name: String = ""
        var type: String = ""
        var value: String = ""
        lateinit var settingData: SettingData

        constructor(setting: SettingData) : this() {
            val rawSetting = setting.setting
            id = setting.id
            name = setting.settingStr ?: ""
            // Without a typed raw setting, the type falls back to dataTypeId, and then to an empty
            // string.
            type = rawSetting?.type?.toString() ?: setting.dataTypeId ?: ""
            value = when {
                // String values are unquoted and then wrapped in one pair of double quotes, so
                // they are never shown double-quoted. Other types show the raw data, or an empty
                // string when it is null.
                rawSetting?.type == SettingType.String() -> "\"" + SettingsJsonEncoder.unquote(setting.data) + "\""
                else -> setting.data ?: ""
            }
            settingData = setting
        }
    }

    class AdapterData(val items: List<Item>, val indexerClusters: List<IndexLettersAZ.Cluster>)

    /**
     * Empty until itemsStateFlow is collected and emits its first list.
     */
    var cachedAdapterData = AdapterData(listOf(), listOf())
        private set

    val ownerStateFlow: Flow<String>
        get() = ownerMutableStateFlow

    fun setOwner(owner: String) {
        scope.launch {
            // A MutableStateFlow ignores a value equal to its current one, so setting the same
            // owner again does not rebuild the list.
            ownerMutableStateFlow.emit(owner)
        }
    }

    val filterStateFlow: Flow<String>
        get() = filterMutableStateFlow

    fun setFilter(filter: String) {
        scope.launch {
            filterMutableStateFlow.emit(filter)
        }
    }

    val settingsUpgradeStateFlow: Flow<SettingsUpgradeData>
        get() = settingsUpgradeSignalMutableStateFlow.map { SettingsUpgradeData(storage) }.flowOn(Dispatchers.IO)

    fun refresh() {
        // tryEmit does not suspend, so refresh can be called outside a coroutine.
        settingsUpgradeSignalMutableStateFlow.tryEmit(GenericSignal)
    }

    val itemsStateFlow: Flow<AdapterData>
        get() = combine(
            settingsUpgradeStateFlow,
            ownerStateFlow,
            // the current filter is emitted right away so the first list is not held back by the debounce
            filterStateFlow.debounce(300).onStart { emit(filterMutableStateFlow.value) }
        ) { upgradeData: SettingsUpgradeData, owner: String, filter: String ->
            val items = upgradeData.getOwnerSettings(owner)
                .all
                .values
                .filter{ filter.isEmpty() || (it.settingStr?.contains(filter, true) == true) }.map { Item(it) }
                .sortedBy { it.name }

            AdapterData(
                items = items,
                indexerClusters = items.calcClusters{ it.name }
            )
        }
            .onEach { cachedAdapterData = it }
            .flowOn(Dispatchers.Default)
}
