/*
 * Tests Settings on Robolectric: where default values come from, how a change is reported and kept
 * for each owner, and which stored records are dropped when settings load. Each test makes new
 * Settings(context) instances over the same storage, so a second instance ("restarted") shows what
 * the first one persisted. Raw records are written straight into storage to feed the loader
 * conflicting data.
 */
package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.SettingData.ESettingDataConflict
import com.lanvino.common.controller.settings.core.upgrade.SettingsUpgradeData
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.uiframework.theme.ESelectedTheme
import com.lanvino.common.util.CustomWebTab
import com.lanvino.common.util.rx.BoolSettingStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.EnumSet

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun defaultsComeFromTheBrandingThenTheDefaultsMap() {
        val settings = Settings(context)
        assertTrue(settings.getBool(ESetting.FeatureVideo))
        // With nothing stored, each value comes from the defaults.
        assertEquals("#1565C0", settings.getStr(ESetting.ColorBrandDefault))
        assertEquals(1, settings.getInt(ESetting.IncomingCallChannelId))
        // getStr on this setting returns the text "true".
        assertEquals("true", settings.getStr(ESetting.NotificationsUseHeadsUp))
        val visibility = GuiVisibilityStore(settings)
        assertEquals(EGuiVisibility.Hidden, visibility.getGuiVisibility(EGuiElement.CoBrandingLogo))
        assertEquals(EGuiVisibility.Visible, visibility.getGuiVisibility(EGuiElement.ExitMenuItem))
        // The generic SIP template has a voicemail number key, while the XMPP template has none.
        val sip = settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)!!
        assertEquals("SIP", sip.settings[EAccountSetting.AccountName]!!.convert(null, String::class.java))
        assertTrue(sip.settings.containsKey(EAccountSetting.VMNumber))
        assertFalse(settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Xmpp)!!.settings.containsKey(EAccountSetting.VMNumber))

        // The web tabs setting reads as an empty list until something is stored.
        assertEquals(listOf<CustomWebTab>(), settings.getList(ESetting.CustomWebTabs, CustomWebTab::class.java))
        // The value is built from the setting's own type, filled by deserializing the JSON text,
        // then stored for owner "".
        val tabs = ESetting.CustomWebTabs.type.instance
        tabs.deserialize("""[{"title": "Help", "url": "https://help.example", "enabled": true}]""")
        settings.set(ESetting.CustomWebTabs, "", tabs, true)
        // single() fails unless exactly one tab was read back.
        val tab = settings.getList(ESetting.CustomWebTabs, CustomWebTab::class.java)!!.single()
        assertEquals("Help" to true, tab.title to tab.enabled)
    }

    @Test
    fun aChangeIsStoredPerOwnerToldToObserversAndKeptByANewInstance() {
        val settings = Settings(context)
        val seen = mutableListOf<Set<ESetting>>()
        // Each notification passes the set of watched settings that changed, and this observer
        // copies it.
        val observer = ISettingsObserver { seen.add(it.toSet()) }
        settings.attachWeakObserver(observer, EnumSet.of(ESetting.ForwardToNumber, ESetting.ForwardCalls))
        // The unconfined scope lets the flow's value be read straight after a set().
        val forwardCalls = BoolSettingStateFlow(CoroutineScope(Dispatchers.Unconfined), settings, ESetting.ForwardCalls)

        // Vibrate is not watched, and the second ForwardCalls set repeats the same value, so only
        // two single-setting notifications arrive.
        settings.set(ESetting.ForwardToNumber, "123")
        settings.set(ESetting.Vibrate, false)
        settings.set(ESetting.ForwardCalls, true)
        settings.set(ESetting.ForwardCalls, true)
        assertEquals(listOf(setOf(ESetting.ForwardToNumber), setOf(ESetting.ForwardCalls)), seen)
        assertTrue(forwardCalls.stateFlow.value)

        var ownerChanges = 0
        val ownerObserver = ISettingsOwnerObserver { ownerChanges++ }
        settings.attachWeakOwnerObserver(ownerObserver)
        // Changing the owner notifies the owner observer once. Settings observers get every
        // watched setting in one set, because the values now come from alice's records.
        settings.owner = "alice"
        assertEquals(1, ownerChanges)
        assertEquals(setOf(ESetting.ForwardToNumber, ESetting.ForwardCalls), seen.last())
        // Alice has no stored values of her own, so she sees the defaults.
        assertEquals("", settings.getStr(ESetting.ForwardToNumber))
        assertFalse(forwardCalls.stateFlow.value)
        settings.set(ESetting.ForwardToNumber, "456")
        settings.set(ESetting.IncomingCallChannelId, 7)

        // A new instance loads the stored owner and that owner's values. Vibrate reads true
        // because false was set only under owner "".
        val restarted = Settings(context)
        assertEquals("alice", restarted.owner)
        assertEquals("456", restarted.getStr(ESetting.ForwardToNumber))
        assertTrue(restarted.getBool(ESetting.Vibrate))
        restarted.owner = ""
        assertFalse(restarted.getBool(ESetting.Vibrate))
        // Owner "" keeps its earlier values. IncomingCallChannelId reads 7 here even though it was
        // set while alice was owner, so that setting is not kept per owner.
        assertEquals("123", restarted.getStr(ESetting.ForwardToNumber))
        assertEquals(7, restarted.getInt(ESetting.IncomingCallChannelId))
    }

    @Test
    fun conflictingAndForcedStoredValuesGiveWayToDefaults() {
        val settings = Settings(context)
        settings.set(ESetting.AudioTrackLowLatency, true)
        settings.set(ESetting.PttSessionTimeout, 30)
        settings.storage.write(record("NoSuchSetting", "INT", "1"))
        settings.storage.write(record(ESetting.MaxCallsAllowed.name, "STR", "\"x\""))
        // The upgrade view over storage flags the unknown name as an invalid setting and the text
        // stored for an int setting as a type conflict.
        val upgradeData = SettingsUpgradeData(settings.storage).getOwnerSettings("").all
        assertTrue(upgradeData["NoSuchSetting"]!!.hasConflict(ESettingDataConflict.InvalidSetting))
        assertTrue(upgradeData[ESetting.MaxCallsAllowed.name]!!.hasConflict(ESettingDataConflict.TypeConflict))

        // On load, both conflicting records fall back to defaults. AudioTrackLowLatency is back to
        // false, although it was set to true.
        val restarted = Settings(context)
        assertEquals(3, restarted.getInt(ESetting.MaxCallsAllowed))
        assertFalse(restarted.getBool(ESetting.AudioTrackLowLatency))
        assertEquals(30, restarted.getInt(ESetting.PttSessionTimeout))
        // After the load, only the PttSessionTimeout record is left in storage; the conflicting
        // records and the AudioTrackLowLatency record are gone.
        assertEquals(listOf(ESetting.PttSessionTimeout.name), restarted.storage.loadAll().map { it.settingStr })

        // a stored theme that this version no longer has reads as the default
        settings.storage.write(record(ESetting.SelectedTheme.name, ESetting.SelectedTheme.type.typeId, "\"Sepia\""))
        assertEquals(ESelectedTheme.SystemDefault, Settings(context).getEnum(ESetting.SelectedTheme, ESelectedTheme::class.java))
    }

    /**
     * Builds a raw record for owner "" with User owner type and User origin. Data is stored as
     * JSON text, so string values carry their own quotes.
     */
    private fun record(setting: String, typeId: String, data: String) = SettingData().apply {
        owner = ""
        settingStr = setting
        ownerTypeStr = "User"
        this.data = data
        dataTypeId = typeId
        originStr = "User"
    }
}
