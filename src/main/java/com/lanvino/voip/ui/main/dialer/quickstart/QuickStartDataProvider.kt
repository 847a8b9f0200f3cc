package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.voip.R

/**
 * The items of the quick start menu: the provisioned custom items (QuickStartItems), then the star codes when some
 * are provisioned (StarCodes), then the conference items when conferences are on and the user has a conference link
 * to host.
 */
class QuickStartDataProvider(private val settings: Settings) {

    enum class EQuickStartItem(val title: Int) {
        StartCollabConference(R.string.tQuickStartStartConference),
        StarCodes(R.string.tQuickStartStarCodes),
        ScheduleCollabConference(R.string.tQuickStartScheduleConference),
        CopyConferenceLinkToClipboard(R.string.tQuickStartCopyConferenceLink),
        CallDefaultDevice(R.string.tQuickStartCallDefaultDevice)
    }

    /** An item of the QuickStartItems setting: [name] shown, [number] called. */
    class CustomQuickStartItem {
        var name: String? = null
        var number: String? = null
    }

    class Item(val coreItem: CoreItem) {
        sealed class CoreItem {
            class CustomItem(val value: CustomQuickStartItem) : CoreItem()
            class EnumItem(val value: EQuickStartItem) : CoreItem()
        }
    }

    val items: List<Item>
        get() {
            val items = settings.getList(ESetting.QuickStartItems, CustomQuickStartItem::class.java).orEmpty()
                .map { Item(Item.CoreItem.CustomItem(it)) }.toMutableList()
            if (!settings.getList(ESetting.StarCodes, Any::class.java).isNullOrEmpty()) items += enumItem(EQuickStartItem.StarCodes)
            if (settings.getBool(ESetting.FeatureCollaboration) && settings.getBool(ESetting.CollaborationEnabled) &&
                settings.getStr(ESetting.CollabHostConferenceLink).isNotEmpty()) {
                items += listOf(EQuickStartItem.StartCollabConference, EQuickStartItem.ScheduleCollabConference,
                    EQuickStartItem.CopyConferenceLinkToClipboard).map { enumItem(it) }
            }
            return items
        }

    private fun enumItem(item: EQuickStartItem) = Item(Item.CoreItem.EnumItem(item))
}
