/*
 * Lists the settings entries as plain text rows and opens the chosen one. The entries are rebuilt
 * on every start from two checks: whether BroadWorks is shown and whether the client is in debug
 * mode. The adapter is then replaced with their titles in the same order, so a row's position is
 * also its index into items. A tap runs the entry's action. Most entries navigate through the
 * coordinator after marking this screen as the target's parent, while Theme and the feature
 * switcher open dialogs that createDialog builds from their ids.
 */
package com.lanvino.voip.ui.main.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.debugging.FeatureSwitcherDialog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

/**
 * The settings the drawer opens: BroadWorks services (while BroadWorks is on), decline options, colours, theme, About; in developer mode also the developer
 * screens and the feature switcher. A screen opens in the coordinator's content with this one as its "up".
 */
class SettingsScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {

    /**
     * An entry: a string resource for the row's text, and the action run when its row is tapped.
     */
    private class Item(val title: Int, val open: () -> Unit)

    private lateinit var items: List<Item>

    override fun getPresenterClass() = AbstractPresenter::class.java

    override fun getTitle(): String = getString(R.string.tDrawerSettings)

    override fun onPresenterEvent(event: PresenterEvent) {}

    /**
     * The binding is a lambda whose root is the inflated settings layout; its views are then found
     * by id, as the list getter does.
     */
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val view = inflater.inflate(R.layout.settings_screen, null)
        return ViewBinding { view }
    }

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        // Reads items when tapped, not when the listener is set, so the list built by the latest
        // onStart is used. Positions match because the adapter's rows come from items in the same
        // order.
        list.setOnItemClickListener { _, _, position, _ -> items[position].open() }
    }

    /** Listed on each start: developer mode may have been turned on meanwhile. */
    override fun onStart(data: Bundle?) {
        super.onStart(data)
        // listOfNotNull drops the BroadWorks entry when takeIf gives null. In debug mode the five
        // developer entries come after About, so the list has nine or ten rows; otherwise it has
        // four or five.
        items = listOfNotNull(
            Item(R.string.tBroadWorks) { open(EMainScreenList.BROADWORKS_SETTINGS) }.takeIf { isBroadWorksShown },
            Item(R.string.tDeclineOptions) { open(EMainScreenList.QUICK_RESPONSES) },
            Item(R.string.tSelectColors) { open(EMainScreenList.COLOR_PICKER) },
            Item(R.string.tTheme) { showDialog(DIALOG_THEME) },
            Item(R.string.tAbout) { open(EMainScreenList.ABOUT) },
        ) + if (!BriaGraph.clientConfig.isDebugMode) emptyList() else listOf(
            Item(R.string.tDeveloperOptions) { open(EMainScreenList.DEVELOPER) },
            Item(R.string.tDeveloperSettings) { open(EMainScreenList.DEVELOPER_SETTINGS) },
            Item(R.string.tSettingsViewer) { open(EMainScreenList.SETTINGS_VIEWER) },
            Item(R.string.tPttDebug) { open(EMainScreenList.PTT_DEBUG) },
            Item(R.string.dev_features_title) { showDialog(DIALOG_FEATURES) },
        )
        list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, items.map { getString(it.title) })
    }

    /**
     * Builds the dialog for the id passed to showDialog; ids other than the two constants go to
     * the superclass. The theme dialog's callback does nothing here.
     */
    override fun createDialog(id: Int, data: Bundle?): Dialog? = when (id) {
        DIALOG_THEME -> BriaGraph.theme.createDialogForPreferences(activity) {}
        DIALOG_FEATURES -> FeatureSwitcherDialog(activity)
        else -> super.createDialog(id, data)
    }

    /** BroadWorks is on (the feature, the setting and bought) and the brand shows its settings. */
    private val isBroadWorksShown: Boolean
        get() = BriaGraph.broadWorksModule?.isBroadworksFullEnabled == true &&
            BriaGraph.guiVisibilityStore.getGuiVisibility(EGuiElement.BroadworksGlobalScreen) != EGuiVisibility.Hidden

    private val list get() = layout.findViewById<ListView>(R.id.settings_list)

    private fun open(screen: IScreenEnum) {
        screen.parent = descriptor
        coordinator.flow(null).goTo(screen)
    }

    private companion object {
        const val DIALOG_THEME = 1
        const val DIALOG_FEATURES = 2
    }
}
