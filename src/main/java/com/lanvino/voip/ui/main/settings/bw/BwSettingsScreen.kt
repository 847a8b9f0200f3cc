/*
 * Builds the BroadWorks settings screen as one top page plus nine sub-pages, each pairing a GUI
 * element with a title and an XML preference resource. While the screen lives, a timer asks the
 * BroadWorks module, read fresh from BriaGraph on every access, to fetch service management, and
 * onDestroy disposes that timer. On a click on a service page, the module's current object for
 * that service, or a new empty one, is handed to the presenter before the base click handling
 * runs. Preference summaries come from the presenter's string values, and presenter messages
 * become long toasts.
 */
package com.lanvino.voip.ui.main.settings.bw

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.voip.R
import com.lanvino.voip.databinding.PreferenceScreenBinding
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class BwSettingsScreen : AbstractPreferenceScreen<BwSettingsPresenter, PreferenceScreenBinding>() {
    private val TAG = "BwSettingsScreen"
    override fun getPresenterClass(): Class<out BwSettingsPresenter> = BwSettingsPresenter::class.java

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): PreferenceScreenBinding {
        return PreferenceScreenBinding.inflate(inflater)
    }

    /**
     * Base handling runs first; only SHOW_MESSAGE_LONG is handled here, and its data is read as
     * the text to show.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        if (event.type == BwSettingsPresenter.Events.SHOW_MESSAGE_LONG) {
            val message = event.data as String
            toastLong(message)
        }
    }

    private var disposableFetch: Disposable? = null

    private var disposableTimer: Disposable? = null
    /**
     * The timer is started once per creation and ends only in onDestroy, so a screen that is never
     * destroyed keeps fetching.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Refresh BroadWorks service management every 500 ms while the screen exists
        disposableTimer = Observable.interval(500, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { time ->
                    broadworksModule?.fetchBWServiceManagement()
                }
    }

    /**
     * Ten pages are returned with the top page first; the top page passes null as its last
     * argument and every other page passes start there, which ties all nine sub-pages to that
     * single top page.
     */
    override fun getPreferencePages(): List<PreferencePage> {
        val pages: MutableList<PreferencePage> = ArrayList()
        val start =
            PreferencePage(
                EGuiElement.BroadworksGlobalScreen,
                R.string.tBroadWorks,
                R.xml.bw_settings_v2,
                null
            )
        val enterpriseCalls =
            PreferencePage(
                EGuiElement.BroadworksEnterpriseCalls,
                R.string.t_enterprise_calls,
                R.xml.bw_settings_v2_enterprise_calls,
                start
            )
        val account = PreferencePage(
            EGuiElement.BroadworksAccount,
            R.string.tAccount,
            R.xml.bw_settings_v2_account,
            start
        )
        val bwAnywhere = PreferencePage(
            EGuiElement.BroadworksAnywhere,
            R.string.t_broadworks_anywhere,
            R.xml.bw_settings_v2_bw_anywhere,
            start
        )
        val callForwardAlways =
            PreferencePage(
                EGuiElement.BroadworksCallForwardAlways,
                R.string.t_call_forward_always,
                R.xml.bw_settings_v2_call_forward_always,
                start
            )
        val callForwardOnBusy =
            PreferencePage(
                EGuiElement.BroadworksCallForwardBusy,
                R.string.t_call_forward_busy,
                R.xml.bw_settings_v2_call_forward_busy,
                start
            )
        val callForwardOnNoAnswer =
            PreferencePage(
                EGuiElement.BroadworksCallForwardNoAnswer,
                R.string.t_call_forward_no_answer,
                R.xml.bw_settings_v2_call_forward_no_answer,
                start
            )
        val doNotDisturb = PreferencePage(
            EGuiElement.BroadworksDoNotDisturb,
            R.string.t_do_not_disturb,
            R.xml.bw_settings_v2_do_not_disturb,
            start
        )
        val remoteOffice = PreferencePage(
            EGuiElement.BroadworksRemoteOffice,
            R.string.t_remote_office,
            R.xml.bw_settings_v2_remote_office,
            start
        )
        val simultaneousRing =
            PreferencePage(
                EGuiElement.BroadworksSimultaneousRing,
                R.string.t_simultaneous_ring,
                R.xml.bw_settings_v2_simultaneous_ring,
                start
            )
        pages.add(start)
        pages.add(enterpriseCalls)
        pages.add(account)
        pages.add(bwAnywhere)
        pages.add(callForwardAlways)
        pages.add(callForwardOnBusy)
        pages.add(callForwardOnNoAnswer)
        pages.add(doNotDisturb)
        pages.add(remoteOffice)
        pages.add(simultaneousRing)
        return pages
    }

    /**
     * The work is handed to post with 300, so true is returned before any presenter setup or base
     * handling happens.
     */
    override fun onPreferenceClick(preference: CpcPreferenceFragment.PrefInfo?): Boolean {
        post({
            if (preference!!.guiElement === EGuiElement.BroadworksAnywhere) {
                // Each service branch follows the same pattern: take the module's current object,
                // fall back to a new default one when the module or the object is null, and pass
                // it to the matching presenter setter, so the presenter never receives null for
                // these seven elements.
                var anywhere = broadworksModule?.broadWorksAnywhere
                if (anywhere == null) {
                    anywhere = BroadWorksAnywhere()
                }
                presenter.setBroadWorksAnywhere(anywhere)
            } else if (preference.guiElement === EGuiElement.BroadworksCallForwardAlways) {
                var callForwardAlways = broadworksModule?.callForwardingAlways
                if (callForwardAlways == null) {
                    callForwardAlways = CallForwardingAlways()
                }
                presenter.setCallForwardAlways(callForwardAlways)
            } else if (preference.guiElement === EGuiElement.BroadworksSimultaneousRing) {
                var simultaneousRingPersonal = broadworksModule?.simultaneousRingPersonal
                if (simultaneousRingPersonal == null) {
                    simultaneousRingPersonal = SimultaneousRingPersonal()
                }
                presenter.setSimultaneousRingPersonal(simultaneousRingPersonal)
            } else if (preference.guiElement === EGuiElement.BroadworksCallForwardBusy) {
                var callForwardingBusy = broadworksModule?.callForwardingBusy
                if (callForwardingBusy == null) {
                    callForwardingBusy = CallForwardingBusy()
                }
                presenter.setCallForwardingBusy(callForwardingBusy)
            } else if (preference.guiElement === EGuiElement.BroadworksCallForwardNoAnswer) {
                var callForwardingNoAnswer = broadworksModule?.callForwardingNoAnswer
                if (callForwardingNoAnswer == null) {
                    callForwardingNoAnswer = CallForwardingNoAnswer()
                }
                presenter.setCallForwardingNoAnswer(callForwardingNoAnswer)
            } else if (preference.guiElement === EGuiElement.BroadworksDoNotDisturb) {
                var dnd = broadworksModule?.dnd
                if (dnd == null) {
                    dnd = DoNotDisturb()
                }
                presenter.setDnd(dnd)
            } else if (preference.guiElement === EGuiElement.BroadworksRemoteOffice) {
                var remoteOffice = broadworksModule?.remoteOffice
                if (remoteOffice == null) {
                    remoteOffice = RemoteOffice()
                }
                presenter.setRemoteOffice(remoteOffice)
            }
            // Runs after the presenter was given its data, for every element; the top, enterprise
            // calls and account elements match no branch and reach only this call.
            super.onPreferenceClick(preference)
        }, 300)
        return true
    }

    override fun onUpNavigationClicked(v: View?) {
        // The qualified super is needed inside the lambda to reach the base class implementation
        // of this override, and the same post with 300 is used as for preference clicks.
        post({ super@BwSettingsScreen.onUpNavigationClicked(v) }, 300)
    }

    override fun postProcessUpdateValue(info: CpcPreferenceFragment.PrefInfo) {
        super.postProcessUpdateValue(info)
        // Only plain Preference entries get a summary from the presenter; other preference types
        // keep what the base class set.
        if (info.type == CpcPreferenceFragment.EPrefType.Preference) {
            val id = info.guiElement
            val value = presenter.getStringValue(id)
            // A null or empty value leaves the existing summary in place, so a blank string never
            // replaces a summary; a value such as a forwarding number replaces it.
            if (!TextUtils.isEmpty(value)) {
                info.preference.summary = value
            }
        }
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        // Both disposables are checked, and only the timer is ever assigned in this class, so
        // disposing it is what stops the periodic fetches.
        if (disposableFetch != null) {
            disposableFetch!!.dispose()
        }
        if (disposableTimer != null) {
            disposableTimer!!.dispose()
        }
    }

    /**
     * The getter reads BriaGraph on every access and does not cache it, so each timer tick and
     * click sees the module as it is at that moment, and callers must handle null.
     */
    private val broadworksModule: BroadworksModule?
        get() = BriaGraph.broadWorksModule
}
