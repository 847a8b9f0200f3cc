/*
 * Shows a quick-start menu as a list inside a hosting dialog and sends each tapped entry either to
 * the presenter or to a follow-up dialog or screen. The adapter is filled from the presenter in
 * onCreate. After that, the screen subscribes to presenter events only between onResume and
 * onPause. Those events refresh the list, show toasts, publish a Result, or deliver conference
 * text that is copied to the clipboard or handed to a calendar app. Star codes are picked in a
 * nested screen, and its reply comes back through onNewMessage.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.databinding.QuickStartBinding
import com.lanvino.voip.ui.main.misc.EMainScreenList

class QuickStartScreen : AbstractScreen<QuickStartPresenter, QuickStartBinding>() {

    companion object {
        private const val TAG = "QuickStartScreen"

        /**
         * Ids passed to showDialog and matched in createDialog; they must not clash with any id
         * that super.createDialog handles.
         */
        private const val DIALOG_VCCS_HOST_CONFIRM = 13631489
        private const val DIALOG_MAX_NUM_OF_CALLS_REACHED = 13631490 // max num of calls reached dialog id

        /**
         * Read from the saved or new-config bundle in setConfigurationUsingBundle; if the key is
         * absent, an empty string is used.
         */
        const val KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER"
    }

    /**
     * Carried as the data of an EXECUTION_FINISHED event and handed unchanged to
     * publishResultObject.
     */
    class Result(val ok: Boolean, val errorTitle: String, val errorMessage: String)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): QuickStartBinding {
        return QuickStartBinding.inflate(inflater)
    }

    /**
     * Read from BriaGraph on every access rather than cached, so recolorViews and the adapter each
     * get whatever the graph holds at that moment.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * Assigned in onCreate. ITEM_LIST_CHANGED dereferences it, which works because the
     * subscription in onResume always comes after onCreate.
     */
    private lateinit var adapter: QuickStartAdapter

    override fun getPresenterClass(): Class<out QuickStartPresenter> {
        return QuickStartPresenter::class.java
    }

    override fun getTitle(): String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.title.dialogScreenTitle.setText(R.string.tQuickStartMenu)

        binding.quickStartList.layoutManager = LinearLayoutManager(activity)
        adapter = QuickStartAdapter(::onItemClick, branding)
        // Loads the initial items synchronously; later changes arrive through ITEM_LIST_CHANGED.
        adapter.setItems(presenter.getItems())

        binding.quickStartList.adapter = adapter

        // Runs after the adapter is set. A null bundle, as on a fresh start, resets the
        // presenter's phone number to an empty string.
        setConfigurationUsingBundle(savedInstanceState)
    }

    override fun recolorViews(branding: Branding) {
        super.recolorViews(branding)
        branding.colorTextContrasted(binding.title.dialogScreenTitle, ESetting.ColorNavBar)
        branding.colorBackgroundSolid(binding.title.dialogScreenTitleContainer, ESetting.ColorNavBar)
    }

    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        // Reapplies the bundle, so a new phone number replaces the previous one and a null bundle
        // clears it.
        setConfigurationUsingBundle(bundle)
    }

    private fun setConfigurationUsingBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            presenter.setPhoneNumber("")
        } else {
            val phoneNumber = savedInstanceState.getString(KEY_PHONE_NUMBER, "")
            presenter.setPhoneNumber(phoneNumber)
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
    }

    override fun onPause(isFinishing: Boolean) {
        super.onPause(isFinishing)
        presenter.unsubscribe(this)
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The unchecked cast throws ClassCastException if the presenter ever sends another event
        // type. The data casts below expect a non-null String for SHOW_INFO, a nullable String for
        // the two conference events, and a Result for EXECUTION_FINISHED.
        when (event.type as QuickStartPresenter.Events) {
            QuickStartPresenter.Events.ITEM_LIST_CHANGED -> adapter.setItems(presenter.getItems())
            QuickStartPresenter.Events.SHOW_INFO -> toastLong(event.data as String)
            QuickStartPresenter.Events.EXECUTION_FINISHED -> publishResultObject(event.data as Result)
            QuickStartPresenter.Events.CALENDAR_INFO_READY -> {
                // The schedule and copy-link actions leave the hosting dialog open with a "please
                // wait" toast. It is closed only here or in COPY_VCCS_URL_READY, once the
                // presenter has the conference text.
                dismissScreenHolderDialog()
                addEventToCalendar(
                    getString(R.string.comm_log_vccs_call),
                    event.data as String?
                )
            }
            QuickStartPresenter.Events.COPY_VCCS_URL_READY -> {
                dismissScreenHolderDialog()
                AndroidUtils.copyTextToClipboard(
                    activity,
                    event.data as String?,
                    getString(R.string.tCollab_JoinCollabLink)
                )
                toastLong(R.string.tCollab_JoinLinkCopiedToClipboard)
            }
            QuickStartPresenter.Events.SHOW_MAX_CALLS_REACHED_DIALOG -> showDialog(DIALOG_MAX_NUM_OF_CALLS_REACHED)
            QuickStartPresenter.Events.DISMISS_ACTIONS_DIALOG -> dismissScreenHolderDialog()
        }
    }

    private fun onItemClick(item: QuickStartDataProvider.Item) {
        // CustomItem values go straight to the presenter. EnumItem values are split below, because
        // some of them need a confirmation, a nested screen, or an asynchronous reply.
        when (val coreItem = item.coreItem) {
            is QuickStartDataProvider.Item.CoreItem.CustomItem -> {
                presenter.executeCustomQuickStartItem(coreItem.value)
                dismissScreenHolderDialog()
            }
            is QuickStartDataProvider.Item.CoreItem.EnumItem -> when (coreItem.value) {
                QuickStartDataProvider.EQuickStartItem.StartCollabConference -> {
                    // When a conference already exists, the user must confirm first. The positive
                    // button of DIALOG_VCCS_HOST_CONFIRM then calls startCollabAsHost instead of
                    // executeStartCollabConference.
                    if (presenter.hasConference()) {
                        showDialog(DIALOG_VCCS_HOST_CONFIRM)
                    } else {
                        presenter.executeStartCollabConference()
                        dismissScreenHolderDialog()
                    }
                }
                // The hosting dialog stays open. The nested screen is built by
                // createDialogForResult, and the chosen code returns through onNewMessage.
                QuickStartDataProvider.EQuickStartItem.StarCodes -> showScreenForResult(
                    EMainScreenList.STAR_CODES
                )
                QuickStartDataProvider.EQuickStartItem.ScheduleCollabConference -> {
                    presenter.executeScheduleCollabConference()
                    toastLong(R.string.tCollab_PleaseWaitToGetConferenceInfo)
                }
                QuickStartDataProvider.EQuickStartItem.CopyConferenceLinkToClipboard -> {
                    presenter.executeCopyConferenceLinkToClipboard()
                    toastLong(R.string.tCollab_PleaseWaitToGetConferenceInfo)
                }
                QuickStartDataProvider.EQuickStartItem.CallDefaultDevice -> {
                    Log.i("DefaultDevice", "TODO work in progress")
                    dismissScreenHolderDialog()
                }
                else -> {
                    // Every enum value not matched above takes this generic path and closes the
                    // menu.
                    presenter.executeQuickStartItem(coreItem.value)
                    dismissScreenHolderDialog()
                }
            }
        }
    }

    override fun createDialog(id: Int, data: Bundle?): Dialog {
        when (id) {
            // Both buttons close the hosting dialog. Cancelling with back only closes this alert
            // and leaves the menu showing.
            DIALOG_VCCS_HOST_CONFIRM ->
                return AlertDialog.Builder(activity)
                    .setTitle(R.string.tCollab_AnotherConferenceTitle)
                    .setMessage(R.string.tCollab_AnotherConferenceText)
                    .setPositiveButton(R.string.tCollab_AnotherConferencePositive) { _, _ ->
                        presenter.startCollabAsHost()
                        dismissScreenHolderDialog()
                    }
                    .setNegativeButton(R.string.tCollab_AnotherConferenceNegative) { _, _ ->
                        dismissScreenHolderDialog()
                    }
                    .setCancelable(true)
                    .create()
            DIALOG_MAX_NUM_OF_CALLS_REACHED ->
                return AlertDialog.Builder(activity)
                    .setMessage(R.string.msgTooManyCalls)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        dismissScreenHolderDialog()
                    }
                    .create()
            else -> return super.createDialog(id, data)
        }
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        when (whichScreen) {
            // Hosts the star-code screen with style 0 and no title, and forwards the caller's
            // bundle unchanged.
            EMainScreenList.STAR_CODES -> return ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.STAR_CODES)
                .style(0)
                .showTitle(false)
                .bundle(data)
                .build()
            else -> return super.createDialogForResult(whichScreen, data)
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)

        when (sender) {
            EMainScreenList.STAR_CODES -> {
                // Missing keys give null and false, which are the Bundle defaults, so callStarCode
                // must accept a null code.
                val selectedStarCode = message.getString("RESULT_SELECTED_STAR_CODE")
                val isDtmf = message.getBoolean("RESULT_SELECTED_IS_DTMF")
                presenter.callStarCode(selectedStarCode, isDtmf)
            }
        }
    }

    private fun addEventToCalendar(title: String, description: String?) {
        // Both bounds are read separately from the current clock, so the end can lie a few
        // milliseconds after the start.
        val startMillis: Long = System.currentTimeMillis()
        val endMillis: Long = System.currentTimeMillis()
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, description)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
        // A null result means no installed app handles ACTION_INSERT on the calendar URI. Calling
        // startActivity in that case would throw ActivityNotFoundException, so a toast is shown
        // instead.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            toastLong(R.string.tCollab_MissingCalendarAppOnDevice)
        }
    }
}
