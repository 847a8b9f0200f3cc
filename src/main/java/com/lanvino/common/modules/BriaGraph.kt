package com.lanvino.common.modules

import androidx.room.Room
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.repository.PttCallLogRepo
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.voip.VoipApplication

/**
 * The app's graph: the one instance of each controller, store and helper that the screens and controllers share.
 * Each is created on first use; [application] is set by the Application before anything reads the graph.
 */
object BriaGraph {
    lateinit var application: VoipApplication

    val settings: Settings by lazy { Settings.get(application) }
    val guiVisibilityStore by lazy { GuiVisibilityStore(settings) }
    val rxSettingsOwner by lazy { RxSettingsOwner(settings) }

    // Call history
    val backgroundOrForegroundObservable by lazy { BackgroundOrForegroundObservable(application) }
    val callLogDatabase by lazy { Room.databaseBuilder(application, CallLogDatabase::class.java, "calllog.db").build() }
    val pttCallLogRepo by lazy { PttCallLogRepo(callLogDatabase, settings, rxSettingsOwner) }
}
