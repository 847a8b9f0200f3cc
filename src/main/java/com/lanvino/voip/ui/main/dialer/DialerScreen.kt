/*
 * Runs the phone dial pad screen. Keypad buttons push key events into one number edit box, and
 * each change fans out three ways: an immediate text watcher (dial plan, clear button, text size),
 * a 500 ms debounce that filters the T9 contact list, and a 4 s debounce that can auto-dial
 * through a provisioning dial plan. The presenter holds the dial, transfer or DTMF mode and
 * reports back through onPresenterEvent; it is subscribed in onStart and unsubscribed in onStop.
 * Config bundles from onCreate and onNewConfig can preset the number or switch the mode, and the
 * latest bundle is kept so onStart can pick transfer or dial before subscribing. The remaining
 * helpers size the list, the suggestion background and the keypad for dialogs, landscape and
 * multi-window, and apply branding colors.
 */
package com.lanvino.voip.ui.main.dialer

import android.app.Dialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractKotlinScreen
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.HamburgerMenuBadge
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R
import com.lanvino.voip.databinding.DialerScreenBinding
import com.lanvino.voip.ui.main.coordinator.AccountStatusWidget
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

private const val TAG = "DialerScreen"

/**
 * The type is generic in its presenter so a subclass can bind a DialerPresenter subtype.
 * getPresenterClass casts DialerPresenter's class to that type, and initializeRecycler is open for
 * overriding.
 */
open class DialerScreen<Presenter : DialerPresenter> : AbstractKotlinScreen<Presenter, DialerScreenBinding>() {

    /**
     * These getters go back to the shared graph on every access instead of keeping a reference in
     * the screen.
     */
    private val settings get() = BriaGraph.settings
    private val branding get() = BriaGraph.branding
    private val coloring get() = BriaGraph.coloring
    private val accountBalanceModule get() = BriaGraph.accountBalanceModule
    private val hamburgerMenuBadge get() = BriaGraph.hamburgerMenuBadge
    /**
     * Assigned in setAdapter, which runs from layoutQuickSearch in onCreate.
     * updateMultiWindowLayout, refreshAdapter and recolorViews all use it, so they must run only
     * after layoutQuickSearch.
     */
    private lateinit var mAdapter: T9ContactAdapter
    /**
     * Set once READ_CONTACTS is granted and the listener is attached, so repeated
     * initializeRecycler calls from onResume or the permission result add no second scroll
     * listener.
     */
    private var mRecyclerInitialized = false
    /**
     * Holds the debounced typing subscription. It is created in onCreate and disposed in
     * onDestroy, so it survives stop/start cycles, unlike the subscriptions in
     * mStartStopDisposables.
     */
    private var mEditBoxObserver: Disposable? = null
    /**
     * The pending timer that hides the balance error text. It is disposed before each new timer is
     * started and again in onDestroy.
     */
    private var mAccountBalanceTimerDisposable: Disposable? = null
    /**
     * The last config bundle from onCreate or onNewConfig. onStart reads KEY_TRANSFER_CALL from it
     * to choose transfer or dial mode; when it is null, dial mode is used.
     */
    private var mConfig: Bundle? = null
    /**
     * Looked up in onCreate and null when the layout has no such view. Both suggestion-background
     * helpers return early in that case.
     */
    private var mSuggestionBackgroundImage: ImageView? = null
    /**
     * Created on first use in onCreate, and only if all three account icons are found. onStart
     * then always calls its onStart.
     */
    private val accountStatusWidget by lazy { AccountStatusWidget(BriaGraph.remoteCallLogStorage, BriaGraph.accountsFlowable, settings) }
    private val recycler get() = binding.dialerScreenRecycler

    /**
     * Receives the 500 ms debounced text changes. In DTMF mode the box holds tones already sent,
     * so no contact filtering is done.
     */
    private fun handleEditBoxTyping(event: TextViewTextChangeEvent) {
        if (presenter.isDtmfMode)
            return

        // The trim drops every leading and trailing char at or below the space code. For example,
        // " 555 " filters on "555". The suggestion background is refreshed afterwards because the
        // match count may have changed.
        presenter.filterT9(event.text().toString().trim { it <= ' ' })
        updateSuggestionBackground()
    }

    /**
     * The cast assumes every event this screen receives comes from DialerPresenter.Events. Types
     * not listed fall into the empty else branch.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as DialerPresenter.Events) {
            DialerPresenter.Events.ACCOUNT_CHANGES -> updateVmIcon()
            DialerPresenter.Events.REFRESH_NUMBER_TO_DIAL -> {
                // Setting the text fires the text watcher and both debounced streams, as if the
                // user had typed. The selection is then moved to the end so further key events
                // append.
                binding.dialerGridPanel.dialerEdit.setText(event.data as String?)
                binding.dialerGridPanel.dialerEdit.setSelection(binding.dialerGridPanel.dialerEdit.length())
            }
            DialerPresenter.Events.SHOW_MESSAGE -> toastLong(event.data as String)
            DialerPresenter.Events.DIAL_FINISHED -> {
                // A completed dial closes the dialog that hosts this screen. In full-screen use
                // the event is ignored.
                if (isInsideDialog()) dismissScreenHolderDialog()
            }
            DialerPresenter.Events.DATA_LOADED -> {
                // Data loaded by the presenter is pushed into the adapter first, so that
                // updateSuggestionBackground sees the new item count.
                refreshAdapter()
                updateSuggestionBackground()
            }
            else -> {}
        }
    }


    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): DialerScreenBinding {
        return DialerScreenBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.dialerActionBar.dialerMenuIcon.onClick { coordinator.openDrawer() }
        binding.dialerActionBar.dialerOverflow.onClick { overflowClicked() }
        binding.dialerActionBar.dialerOverflow.onLongClick { overflowIconLongClicked() }
        binding.dialerActionBar.dialerAccountIconContainer.onClick {
            // Opens account selection with data for a plain (not dial-out) choice and no number.
            // The result comes back through onNewMessageObject.
            showScreenForResult(
                EMainScreenList.ACCOUNT_SELECT, 8,
                presenter.getAccountSelectData(false, "")
            )
        }
        binding.dialerActionBar.dialerAccountIconContainer.onLongClick {
            showToolTip(
                binding.dialerActionBar.dialerAccountIconContainer,
                getString(R.string.tAccChooserDialog)
            )
        }
        // On Chromebooks and when the presenter disables the native keyboard, the raw input type
        // is set without changing the key listener. Only the last branch replaces the whole input
        // type with the value given.
        if (Utils.System.isChromebook(activity)) {
            binding.dialerGridPanel.dialerEdit.setRawInputType(InputType.TYPE_CLASS_TEXT)
        } else if (presenter.disableNativeKeyboardOnDialpad()) {
            binding.dialerGridPanel.dialerEdit.setRawInputType(InputType.TYPE_CLASS_TEXT)
            binding.dialerGridPanel.dialerEdit.setTextIsSelectable(true)
        } else {
            binding.dialerGridPanel.dialerEdit.setInputType(32)
        }
        binding.dialerGridPanel.dialerEdit.addTextChangedListener(mPhoneNumberTextWatcher)

        binding.dialerGridPanel.dialerEdit.isFocusable = true
        binding.dialerGridPanel.dialerEdit.isFocusableInTouchMode = true
        if (presenter.disableEditMenuOnDialpad()) {
            // Returning true consumes the long press, so the system text selection and edit menu
            // do not open.
            binding.dialerGridPanel.dialerEdit.setOnLongClickListener { true }
        }
        binding.dialerGridPanel.dialerClear.onClick { clearEditBox() }

        mSuggestionBackgroundImage = layout.findViewById(R.id.dialer_suggestion_background)

        // When long-pressing 1 does not call voicemail, the key's icon is cleared and its
        // secondary text hidden, so nothing on the button suggests that action. The long-click
        // handler set in the first branch is replaced by the onLongClick lambda set further down.
        if (presenter.longPressOneForVoicemail()) {
            binding.dialerGridPanel.dialerButton1.setLongClickable(true)
            binding.dialerGridPanel.dialerButton1.setOnLongClickListener(this)
        } else {
            binding.dialerGridPanel.dialerButton1.setIcon(null)
            binding.dialerGridPanel.dialerButton1.setHideText(true)
        }
        binding.dialerGridPanel.dialerButton0.onClick { dialButtonClicked(KeyEvent.KEYCODE_0) }
        // A long press on 0 enters '+' (see button0LongClicked), as on standard phone dialers.
        binding.dialerGridPanel.dialerButton0.onLongClick { button0LongClicked() }
        binding.dialerGridPanel.dialerButton1.onClick { dialButtonClicked(KeyEvent.KEYCODE_1) }
        if (presenter.longPressOneForVoicemail()) binding.dialerGridPanel.dialerButton1.onLongClick { presenter.callVoiceMail() }
        binding.dialerGridPanel.dialerButton2.onClick { dialButtonClicked(KeyEvent.KEYCODE_2) }
        binding.dialerGridPanel.dialerButton3.onClick { dialButtonClicked(KeyEvent.KEYCODE_3) }
        binding.dialerGridPanel.dialerButton4.onClick { dialButtonClicked(KeyEvent.KEYCODE_4) }
        binding.dialerGridPanel.dialerButton5.onClick { dialButtonClicked(KeyEvent.KEYCODE_5) }
        binding.dialerGridPanel.dialerButton6.onClick { dialButtonClicked(KeyEvent.KEYCODE_6) }
        binding.dialerGridPanel.dialerButton7.onClick { dialButtonClicked(KeyEvent.KEYCODE_7) }
        binding.dialerGridPanel.dialerButton8.onClick { dialButtonClicked(KeyEvent.KEYCODE_8) }
        binding.dialerGridPanel.dialerButton9.onClick { dialButtonClicked(KeyEvent.KEYCODE_9) }
        binding.dialerGridPanel.dialerButtonAsterisk.onClick { dialButtonClicked(KeyEvent.KEYCODE_STAR) }
        binding.dialerGridPanel.dialerButtonHash.onClick { dialButtonClicked(KeyEvent.KEYCODE_POUND) }
        binding.dialerGridPanel.dialerButtonBackspace.onClick { dialButtonClicked(KeyEvent.KEYCODE_DEL) }
        // A long press on backspace clears the whole box rather than one character.
        binding.dialerGridPanel.dialerButtonBackspace.onLongClick { clearEditBox() }
        // The same bundle is kept for onStart and handed to each intent handler. The order
        // matters: a bundle that sets both add-call and DTMF ends in DTMF mode with an empty box.
        mConfig = savedInstanceState
        handleIntentDial(savedInstanceState)
        handleIntentAddCall(savedInstanceState)
        handleIntentTransferCall(savedInstanceState)
        handleIntentDtmfMode(savedInstanceState)

        // Must come before the layout-manager restore and updateMultiWindowLayout, because
        // setAdapter creates both the adapter and the layout manager they use.
        layoutQuickSearch()

        val layoutManager = recycler.getLayoutManager()
        // Restores the list scroll position saved under SAVED_LAYOUT_STATE in onSaveState. When
        // the bundle is null, null is passed.
        layoutManager?.onRestoreInstanceState(savedInstanceState?.getParcelable(SAVED_LAYOUT_STATE))

        // Waits until typing has paused for 500 ms on the computation scheduler, then filters on
        // the main thread. A burst of digits therefore causes one filter pass.
        mEditBoxObserver = RxTextView.textChangeEvents(binding.dialerGridPanel.dialerEdit)
                .debounce(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { event -> handleEditBoxTyping(event) },
                { e: Throwable -> Log.fail(TAG, e) }
            )

        // Gives the presenter a way to ask whether the user checked "never ask again" for a
        // permission, because that check needs the screen.
        presenter.setUserHasCheckedNeverAskForPermission { isPermissionNeverAskChecked(it) }

        initializeRecycler()
        updateMultiWindowLayout()

        // Inside a popup the action bar is hidden and the list's margins are zeroed, so the list
        // takes that space.
        if (isInsideOfPopup) {
            binding.dialerActionBar.root.visibility = View.GONE
            val margins = recycler.layoutParams as ViewGroup.MarginLayoutParams
            margins.setMargins(0, 0, 0, 0)
        }
        // A restored bundle without a saved number means the box was empty when state was saved,
        // so any number the presenter still holds is dropped before the restore below.
        if (savedInstanceState != null && !savedInstanceState.containsKey(SAVED_TYPED_NUMBER)) {
            presenter.savedTypedNumber = ""
        }
        // Restores the presenter's saved number and puts the cursor at its end. This runs after
        // the intent handlers, so a saved number replaces a number passed in with KEY_DIAL_NUMBER.
        if (!TextUtils.isEmpty(presenter.getSavedTypedNumber())) {
            binding.dialerGridPanel.dialerEdit.setText(presenter.getSavedTypedNumber())
            binding.dialerGridPanel.dialerEdit.setSelection(binding.dialerGridPanel.dialerEdit.text.length)
        }
        binding.dialerGridPanel.dialerButtonVm.onClick { voiceMailButtonClicked() }
        binding.dialerGridPanel.dialerButtonDial.onClick { dialClicked() }
        binding.dialerGridPanel.dialerButtonDial.onLongClick { dialButtonLongClicked() }
        // The FAB slides the keypad back into view over 300 ms, undoing the slide-away done by the
        // list scroll listener in initializeRecycler.
        binding.dialerFab.onClick { binding.dialerGridPanel.root.animate().translationY(0f).setDuration(300L) }

        val container = binding.dialerActionBar.dialerActionBar.findViewById<FrameLayout>(R.id.dialer_account_icon_container)
        val mainIcon: ImageView? = container.findViewById(R.id.dialer_account_main_icon)
        val syncIcon: ImageView? = container.findViewById(R.id.dialer_account_sync_icon)
        val gcmIcon: ImageView? = container.findViewById(R.id.dialer_account_gcm_icon)

        // The account widget is wired only when all three icons exist in the layout.
        if (mainIcon != null && syncIcon != null && gcmIcon != null) {
            accountStatusWidget.onCreate(mainIcon, syncIcon, gcmIcon)
        }
    }

    override fun onStart(savedState: Bundle?) {
        // The mode must be set before super.onStart and presenter.subscribe, so that the first
        // canDial value and the dial button image match transfer or dial mode.
        if (mConfig != null) {
            if (mConfig!!.getBoolean(KEY_TRANSFER_CALL, false))
                presenter.setTransfer()
            else
                presenter.setDial()
        } else {
            presenter.setDial()
        }

        super.onStart(savedState)

        presenter.subscribe(this)

        // Runs while started. With no badge, the plain menu icon is recolored for the toolbar.
        // With a badge, the badge icon resource for the current theme is used, and its content
        // description comes from the descriptor.
        collectOnStart(hamburgerMenuBadge.flow) { descriptor ->
            val toolbar = binding.dialerActionBar.dialerMenuIcon
            ensure exhaustive when (val d = descriptor) {
                HamburgerMenuBadge.Descriptor.None -> {
                    toolbar.setImageDrawable(recolorForToolbar(AndroidUtils.getDrawable(activity, R.drawable.ic_baseline_menu_24)))
                    toolbar.contentDescription = getString(R.string.tContentDescriptionMenu)
                }
                is HamburgerMenuBadge.Descriptor.Some -> {
                    toolbar.setImageResource(HamburgerMenuBadge.getIconWithBadge(settings, isDarkTheme))
                    toolbar.contentDescription = d.contentDescription
                }
            }
        }
        updateCompanyLogo()
        updateVmIcon()
        resizeRecyclerForDialogs()
        updateOverflowIcon()
        // A second, slower stream: after 4 s with no edits, the text is checked against the
        // timer-based dial plans with auto-calling on. A null editable maps to a single space,
        // which no plan handles as empty.
        mStartStopDisposables.add(RxTextView.afterTextChangeEvents(binding.dialerGridPanel.dialerEdit)
            .map { event -> if (event.editable() == null) " " else event.editable().toString() }
            .debounce(4L, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { s ->
                    if (!presenter.isDtmfMode) {
                        applyProvisioningDialPlan(s, true)
                    }
                },
                { e -> Log.fail(TAG, e) })
        )
        // The account name and status streams are tied to mStartStopDisposables, so they stop in
        // onStop. The doOnNext calls only log each value.
        presenter.getPrimaryAccountName()
            .doOnNext { s -> Log.d(TAG, "updateAccountInfo(), name=$s") }.subscribeOnStart(
                mStartStopDisposables
            ) { s: String? ->
                binding.dialerActionBar.dialerAccountName.text = s
            }
        presenter.getAccountStatus().doOnNext { s -> Log.d(TAG, "updateAccountInfo(), status=$s") }.subscribeOnStart(mStartStopDisposables
        ) { s: String? ->
            binding.dialerActionBar.dialerAccountStatus.text = s
        }
        accountStatusWidget.onStart(startStopScope, getMenuUpdateFlowable())
        // Each canDial value enables or dims the dial button and swaps its icon for the current
        // transfer state.
        presenter.canDial.subscribeOnStart(mStartStopDisposables) { canDial: Boolean ->
            updateDialButton(canDial)
        }
        // Balance is not shown inside a dialog. An error hides the balance view. Each value is
        // formatted, shown and stored with the account points. The whole chain is skipped when the
        // balance module is null.
        if (!isInsideDialog) {
            accountBalanceModule?.getAccountBalanceFlowable()
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeBy(
                    onError = { hideAccountBalanceStatus() },
                    onComplete = { },
                    onNext = { data ->
                        Log.i(TAG, "Successfully loading account balance: ")
                        val points = data.amount
                        val currencySymbol = data.currency
                        binding.dialerActionBar.dialerAccountBalance.visibility = View.VISIBLE
                        binding.dialerActionBar.dialerAccountBalance.setText(
                            accountBalanceModule?.getFormattedPoints(points, currencySymbol)
                        )
                        accountBalanceModule?.storeAccountPoints(data.accountId, points, currencySymbol)
                    }
                )?.let { mStartStopDisposables.add(it) }
        }
    }


    /**
     * The menu icon is shown only on the full screen outside DTMF mode. handleIntentDtmfMode calls
     * this again after switching the mode.
     */
    private fun updateCompanyLogo() {
        binding.dialerActionBar.dialerMenuIcon.setVisible(!isInsideDialog && !presenter.isDtmfMode)
    }

    /**
     * Tries the provisioning dial plan of each enabled SIP account that has one. With
     * isAutoCalling false (each text change), the first account whose plan matches without a timer
     * dials at once. With true (after 4 s of no typing), the first account whose plan matches with
     * a timer dials instead. Empty input returns before any account is read.
     */
    private fun applyProvisioningDialPlan(numberToDial: String, isAutoCalling: Boolean?) {
        if (numberToDial.isEmpty()) return
        val accountsModule = BriaGraph.accounts
        val sipAccounts = accountsModule.getAccounts { acc: Account ->
            acc.type == EAccountType.Sip && !TextUtils.isEmpty(acc.getStr(EAccountSetting.ProvisioningDialPlan)) && acc.isEnabled
        }
        for (account in sipAccounts) {
            val transformedNumber = ProvisioningDialPlan(account.getStr(EAccountSetting.ProvisioningDialPlan))
                .apply(numberToDial)
            // A plan that does not match this number leaves the result empty, and the next account
            // is tried.
            if (!transformedNumber.hasValue) continue
            // The timed match is only acted on by the debounced call. The immediate watcher call
            // skips it at the next check, so a timer plan waits for the pause.
            if (transformedNumber.value.useTimer && isAutoCalling!!) {
                Log.d(TAG, "dialPlan: number before transformation: $numberToDial")
                presenter.dial(transformedNumber.value.number, account)
                Log.d(TAG, "dialPlan: number to dial: ${transformedNumber.value.number} with sip acc ${account.identifier} auto calling use timer: ${transformedNumber.value.useTimer}")
                return
            }
            if (transformedNumber.value.useTimer) continue
            // A non-timer match seen by the debounced call is skipped, because the immediate
            // watcher call already handled that same text.
            if (isAutoCalling!!) continue
            Log.d(TAG, "dialPlan: number before transformation: $numberToDial")
            Log.d(TAG, "dialPlan: number to dial: ${transformedNumber.value.number} with sip acc ${account.identifier} auto calling use timer: ${transformedNumber.value.useTimer}")
            presenter.dial(transformedNumber.value.number, account)
            // Only one account dials per change: the loop stops at the first non-timer match.
            break
        }
    }

    override fun onResume() {
        super.onResume()
        // The list data, the suggestion background and the recycler setup are refreshed on every
        // resume, which picks up a contacts permission granted while the screen was away.
        refreshAdapter()
        updateSuggestionBackground()
        initializeRecycler()
        // When enabled, the cursor stays hidden until the box is tapped, and it then shows only if
        // the box holds text.
        if (presenter.hideInitialCursorOnDialpad()) {
            binding.dialerGridPanel.dialerEdit.apply {
                isCursorVisible = false
                setOnClickListener { isCursorVisible = text.isNotEmpty() }
            }
        }

        // On Chromebooks the box takes focus for hardware keyboard typing. Elsewhere focus moves
        // to the dummy view so the soft keyboard does not pop up. Failures there are only logged.
        if (Utils.System.isChromebook(activity)) {
            binding.dialerGridPanel.dialerEdit.requestFocus()
        } else {
            try {
                if (isVisible) {
                    clearEditBoxFocus()
                }
            } catch (e: Exception) {
                Log.fail(TAG, e)
            }
        }
    }

    /**
     * A new config bundle is handled the same way as in onCreate and replaces mConfig, so the next
     * onStart uses its transfer flag.
     */
    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        mConfig = config
        handleIntentDial(config)
        handleIntentAddCall(config)
        handleIntentTransferCall(config)
        handleIntentDtmfMode(config)
    }

    override fun onNewMessageObject(result: Any, sender: IScreenEnum) {
        when (result) {
            is AccountSelectScreen.Result -> {
                // An account picked from the selection screen goes to the presenter, which
                // completes the pending dial or selection.
                presenter.finishAccountSelection(result.account)
            }
            is QuickStartScreen.Result -> {
                // A Quick Start result is only logged on success. A failure also shows its error
                // message as a long toast.
                if (result.ok)
                    Log.i(TAG, "Quick Start action successfully completed")
                else {
                    Log.e(TAG, "Quick Start failed.")
                    toastLong(result.errorMessage)
                }
            }
            else -> {
                super.onNewMessageObject(result, sender)
            }
        }
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        // Pairs with presenter.subscribe in onStart, so presenter events stop while the screen is
        // stopped.
        presenter.unsubscribe(this)
    }

    override fun onDestroy(isFinishing: Boolean) {
        // DTMF mode is reset so that a later dialer instance does not start in DTMF mode. Then the
        // two subscriptions that outlive stop/start are disposed.
        presenter.setDtmfMode(false)
        dispose(mEditBoxObserver)
        dispose(mAccountBalanceTimerDisposable)
        super.onDestroy(isFinishing)
    }

    override fun onSaveState(state: Bundle) {
        // The typed number is kept in both the presenter and the bundle. onCreate reads the
        // presenter copy, and uses the bundle's key only to decide whether to clear it.
        presenter.savedTypedNumber = binding.dialerGridPanel.dialerEdit.text.toString()
        state.putString(SAVED_TYPED_NUMBER, binding.dialerGridPanel.dialerEdit.text.toString())
        // The layout manager is always set in setAdapter during onCreate, which the non-null
        // assertion relies on.
        state.putParcelable(SAVED_LAYOUT_STATE, recycler.getLayoutManager()!!.onSaveInstanceState())
        super.onSaveState(state)
    }

    override fun onRecolorComplete() {
        super.onRecolorComplete()
        // The dial button's bottom margin is reset after every recolor pass.
        setDialButtonBottomMargine()
    }

    /**
     * Sets only the bottom margin to the small spacing dimension and zeroes the others, then
     * reassigns the params so the change is laid out.
     */
    private fun setDialButtonBottomMargine() {
        val lp = binding.dialerGridPanel.dialerButtonDial.layoutParams as ViewGroup.MarginLayoutParams
        lp.setMargins(0, 0, 0, activity.resources.getDimensionPixelOffset(R.dimen.spacing_small))
        binding.dialerGridPanel.dialerButtonDial.layoutParams = lp
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        // Quick Start opens in a ScreenHolderDialog built with its own style value and the given
        // bundle. Other screens use the base dialog.
        return if (whichScreen === EMainScreenList.QUICK_START) {
            ScreenHolderDialog.builder(activity).screen(whichScreen).style(8).bundle(data).build()
        } else {
            super.createDialogForResult(whichScreen, data)
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        // The URL is read back with the dialog's persistence key, the same key companyLogoClicked
        // stored it under. If no handler app is found, an error dialog is returned instead.
        if (which == DIALOG_GOOD_HELP) {
            val url = data?.getString(getDialogPersistenceKey(which))
            return try {
                AppKineticsHandler.createDialogForBrowserHandler(activity, url)
            } catch (e: NoGoodServiceAppFoundException) {
                AppKineticsHandler.createNotFoundErrorDialog(activity)
            }
        }
        return super.createDialog(which, data)
    }

    private fun overflowClicked() {
        // Inside a dialog the overflow button acts as a close button (its tooltip there reads
        // cancel). Otherwise it opens the overflow menu.
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        } else {
            showOverflowMenu()
        }
    }

    private fun dialClicked() {
        val number = binding.dialerGridPanel.dialerEdit.text.toString()
        // An empty box is reported as a redial attempt, and any text as a call attempt. In both
        // cases the presenter receives the raw text.
        Analytics.send(if (TextUtils.isEmpty(number)) "dialer_redial" else "dialer_call_attempt")
        presenter.dial(number)
    }

    private fun voiceMailButtonClicked() {
        // The ensure exhaustive form makes the compiler require a branch for each EVMStatus value.
        // Hidden does nothing because its icon is not shown.
        ensure exhaustive when (presenter.vmStatus) {
            DialerPresenter.EVMStatus.GrabCall -> {
                presenter.grabCall()
            }
            DialerPresenter.EVMStatus.QuickStartMenu -> {
                val data = Bundle()
                // The trimmed number is passed to Quick Start, so it can act on what the user
                // typed.
                data.putString("KEY_PHONE_NUMBER", binding.dialerGridPanel.dialerEdit.text.toString().trim { it <= ' ' })
                showScreenForResult(EMainScreenList.QUICK_START, data)
            }
            DialerPresenter.EVMStatus.Hidden -> {
            }
            DialerPresenter.EVMStatus.VoiceMail -> {
                presenter.processVoiceMail()
            }
        }
    }

    @Suppress("unused")
    private fun companyLogoClicked() {
        // Inside a dialog this closes it. Otherwise it opens the help URL from settings, if there
        // is one: either in the external-handler dialog, when the Utils.Build check passes, or in
        // the app's web view screen with settings as its parent.
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        } else {
            val help = Utils.getHelpUrl(activity, BriaGraph.settings)
            if (TextUtils.isEmpty(help)) return
            if (Utils.Build.isGoodDynamicsBuild(activity)) {
                val data = Bundle(1)
                data.putString(getDialogPersistenceKey(DIALOG_GOOD_HELP), help)
                showDialog(DIALOG_GOOD_HELP, data)
            } else {
                val data = Bundle(1)
                data.putString("webview_url", help)
                data.putString("webview_title", getString(R.string.tHelp))
                EMainScreenList.WEBVIEW.setParent(EMainScreenList.SETTINGS)
                coordinator.flow(data).goTo(EMainScreenList.WEBVIEW)
            }
        }
    }

    /**
     * The key event goes to the edit box, which inserts the digit or deletes. The box length is
     * read beforehand, so that at 63 or more characters no key sound plays. In DTMF mode the tone
     * is sent regardless of length. The keyboard is hidden after each press.
     */
    private fun dialButtonClicked(keycode: Int) {
        val lengthOld = binding.dialerGridPanel.dialerEdit.text.length
        binding.dialerGridPanel.dialerEdit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keycode))
        if (presenter.isDtmfMode) {
            presenter.sendDtmf(keycode)
        } else if (lengthOld < EDIT_BOX_MAX_SIZE) {
            presenter.playPressedButtonSound(keycode)
        }
        hideKeyboard()
    }

    /**
     * Holding the dial button with a number typed opens account selection for a dial-out choice,
     * when the presenter allows choosing one.
     */
    private fun dialButtonLongClicked() {
        if (binding.dialerGridPanel.dialerEdit.text.isNotEmpty() && presenter.canChooseDialOutAccount()) {
            showScreenForResult(
                EMainScreenList.ACCOUNT_SELECT,
                8,
                presenter.getAccountSelectData(true, binding.dialerGridPanel.dialerEdit.text.toString())
            )
        }
    }

    private fun button0LongClicked() {
        // '+' is added only while the box is below 63 characters, and the key sound plays with it.
        // Unlike digit presses, nothing is sent in DTMF mode.
        if (binding.dialerGridPanel.dialerEdit.text.length < EDIT_BOX_MAX_SIZE) {
            binding.dialerGridPanel.dialerEdit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS))
            presenter.playPressedButtonSound(KeyEvent.KEYCODE_PLUS)
        }
    }

    private fun overflowIconLongClicked() {
        if (isInsideDialog) {
            showToolTip(binding.dialerActionBar.dialerOverflow, getString(R.string.cancel))
        } else {
            showToolTip(binding.dialerActionBar.dialerOverflow, getString(R.string.tMoreOptions))
        }
    }

    /**
     * An add-call request switches to dial mode and empties the box, so the new call starts with a
     * blank number.
     */
    private fun handleIntentAddCall(savedInstanceState: Bundle?) {
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_ADD_CALL, false)) {
            debug("Add call requested")
            presenter.setDial()
            binding.dialerGridPanel.dialerEdit.setText("")
        }
    }

    private fun handleIntentTransferCall(savedInstanceState: Bundle?) {
        // A transfer request switches the presenter to transfer mode and empties the box.
        // updateDialButton then shows the transfer icon.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_TRANSFER_CALL, false)) {
            debug("Transfer call requested")
            presenter.setTransfer()
            binding.dialerGridPanel.dialerEdit.setText("")
        }
    }

    private fun handleIntentDtmfMode(savedInstanceState: Bundle?) {
        // DTMF mode turns the screen into a plain keypad. The box is emptied and made unfocusable,
        // and the action bar, account views, voicemail, backspace and dial buttons are removed,
        // leaving digit keys that send tones.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_DTMF_MODE, false)) {
            debug("DTMF mode requested")
            presenter.setDtmfMode(true)
            binding.dialerGridPanel.dialerEdit.setText("")
            binding.dialerGridPanel.dialerEdit.isFocusable = false
            binding.dialerActionBar.root.visibility = View.GONE
            binding.dialerActionBar.accountStatusContainer.visibility = View.GONE
            updateCompanyLogo()
            binding.dialerActionBar.dialerAccountIconContainer.visibility = View.GONE
            binding.dialerActionBar.dialerAccountName.visibility = View.GONE
            binding.dialerActionBar.dialerOverflow.visibility = View.GONE
            binding.dialerGridPanel.dialerButtonVm.visibility = View.GONE
            binding.dialerGridPanel.dialerButtonBackspace.visibility = View.GONE
            binding.dialerGridPanel.dialerButtonDial.visibility = View.GONE
        }
    }

    private fun handleIntentDial(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // A number passed in the bundle fills the box with the cursor at its end. A missing
            // key leaves the box unchanged.
            val number = savedInstanceState.getString(KEY_DIAL_NUMBER)
            if (number != null) {
                binding.dialerGridPanel.dialerEdit.setText(number)
                binding.dialerGridPanel.dialerEdit.setSelection(binding.dialerGridPanel.dialerEdit.length())
            }
        }
    }

    private fun updateDialButton(canDial: Boolean) {
        // Layer 1 of the dial icon's LayerDrawable holds the symbol (transfer or call), and layer
        // 0 holds the circle that recolorDialButton builds.
        val dialButtonImage = if (presenter.isTransfer) R.drawable.btn_transfer_add_call else R.drawable.btn_dialpad_call_normal
        (binding.dialerGridPanel.dialerButtonDialIcon.drawable as LayerDrawable).let {
            it.setDrawable(1, ContextCompat.getDrawable(activity, dialButtonImage))
            it.invalidateSelf()
        }
        binding.dialerGridPanel.dialerButtonDial.isEnabled = canDial
        // When dialing is not possible, the button is disabled and drawn at half opacity, so both
        // the look and the touch state follow canDial.
        binding.dialerGridPanel.dialerButtonDial.alpha = if (canDial) ALPHA_FULL else ALPHA_DIMMED
    }

    private fun updateVmIcon() {
        binding.dialerGridPanel.dialerButtonVmIcon.visibility = View.VISIBLE
        // GrabCall and QuickStartMenu share the quick menu icon. Hidden uses INVISIBLE instead of
        // GONE, so the keypad row keeps its layout.
        when (presenter.vmStatus) {
            DialerPresenter.EVMStatus.GrabCall,
            DialerPresenter.EVMStatus.QuickStartMenu ->
                binding.dialerGridPanel.dialerButtonVmIcon.setImageResource(R.drawable.btn_dialer_quick_menu)
            DialerPresenter.EVMStatus.Hidden ->
                binding.dialerGridPanel.dialerButtonVmIcon.visibility = View.INVISIBLE
            DialerPresenter.EVMStatus.VoiceMail ->
                binding.dialerGridPanel.dialerButtonVmIcon.setImageResource(R.drawable.ic_baseline_voicemail_24px)
        }
        // Only a visible icon is wrapped in a state list. It is drawn in the phone text color and
        // switches to the contrast of the selection color when pressed.
        if (binding.dialerGridPanel.dialerButtonVmIcon.visibility == View.VISIBLE) {
            val drawable = binding.dialerGridPanel.dialerButtonVmIcon.drawable
            val color = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorPhoneText))
            val contrast = Coloring.getContrastColor(Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorPhoneSelection)))
            val drawableStates = BriaGraph.coloring.createStateListDrawable(drawable, color, contrast)
            binding.dialerGridPanel.dialerButtonVmIcon.setImageDrawable(drawableStates)
        }
    }

    private fun updateOverflowIcon() {
        // The overflow button is removed inside dialogs and in non-debug builds. In other cases it
        // keeps its visibility from the layout.
        if (isInsideDialog || !Utils.Build.isDebug(activity)) {
            binding.dialerActionBar.dialerOverflow.visibility = View.GONE
        }
    }

    private fun clearEditBox() {
        binding.dialerGridPanel.dialerEdit.setText("")
        hideKeyboard()
        val background = binding.dialerGridPanel.dialerEdit.background
        if (background is RippleDrawable) {
            // The ripple hotspot is placed over the centre of the clear button at the bottom edge.
            // For example, a box 800 px wide with a 60 px clear button gives x = 800 - 30 = 770.
            val xToDeleteX = binding.dialerGridPanel.dialerEdit.width - binding.dialerGridPanel.dialerClear.width / 2
            background.setHotspot(xToDeleteX.toFloat(), binding.dialerGridPanel.dialerEdit.height.toFloat())
        }
        // Setting pressed and then unpressed plays the ripple once from that hotspot.
        binding.dialerGridPanel.dialerEdit.isPressed = true
        binding.dialerGridPanel.dialerEdit.isPressed = false
        clearEditBoxFocus()
    }

    /**
     * Clears focus from the phone number text view by moving the focus
     * to the dummy focus view of the phone panel layout.
     */
    private fun clearEditBoxFocus() {
        binding.dialerGridPanel.dialerEdit.clearFocus()
        binding.dialerGridPanel.dialerDummyFocus.requestFocus()
    }

    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()
        // In multi-window mode the box keeps focus after the keyboard closes, so typing can go on
        // from an external keyboard.
        if (!AndroidUtils.isInMultiWindowMode(activity))
            clearEditBoxFocus()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant for the contacts request code used in requestPermissionClicked counts.
        // Setting the text to itself fires the watchers, so the T9 filter runs again with contacts
        // now readable.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 103) {
            initializeRecycler()
            binding.dialerGridPanel.dialerEdit.setText(binding.dialerGridPanel.dialerEdit.text)
        }
    }

    /**
     * Returning true keeps this screen laid out under the soft keyboard instead of being resized.
     */
    override fun shouldStayUnderKeyboard(): Boolean = true

    private fun updateMultiWindowLayout() {
        val isLandscape = AndroidUtils.isLandscape(activity)
        val isInMultiWindowMode = AndroidUtils.isInMultiWindowMode(activity)
        // The usable height is the screen height minus the status bar, the navigation bar and the
        // action bar. In portrait one list row is reserved for quick search.
        val screenHeight = AndroidUtils.Screen.getScreenSize(activity).y -
                AndroidUtils.getStatusBarHeight(activity) - AndroidUtils.getNavigationBarHeight(activity) -
                binding.dialerActionBar.root.height
        val quickSearchHeight = if (isLandscape) 0 else resources.getDimensionPixelSize(R.dimen.list_item_size)
        val heightAfterQuickSearch = screenHeight - quickSearchHeight
        // The contact list counts as hidden when less than half a row is left below the keypad.
        // For example: 2000 - 60 - 120 - 140 = 1680; minus a 150 px row gives 1530; a 1480 px
        // keypad leaves 50, and 50 < 75, so it is hidden.
        val hidingContactList = heightAfterQuickSearch - resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height) < Math.round(resources.getDimensionPixelSize(R.dimen.list_item_size) / 2.0f)
        if (isInMultiWindowMode || hidingContactList) {
            binding.dialerGridPanel.dialerEdit.setPadding(binding.dialerGridPanel.dialerEdit.paddingEnd, 0, binding.dialerGridPanel.dialerEdit.paddingEnd, 0)
            // The adapter is told about the compact layout so it can lay out its rows to match.
            mAdapter.setMultiWindowMode(true)
        } else {
            binding.dialerGridPanel.dialerEdit.setPadding(binding.dialerGridPanel.dialerEdit.paddingEnd, 0, binding.dialerGridPanel.dialerEdit.paddingEnd, 0)
            binding.dialerGridPanel.dialerEdit.gravity = Gravity.CENTER
            mAdapter.setMultiWindowMode(false)
        }

        val isPortrait = activity.applicationContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Landscape according to AndroidUtils, while the application configuration reports
        // portrait, occurs in multi-window. In that case the input row shrinks to action bar
        // height.
        if (isLandscape && isInMultiWindowMode && isPortrait) {
            binding.dialerGridPanel.dialerGridInputRow.layoutParams.height =
                    resources.getDimensionPixelOffset(R.dimen.actionBarHeight)
        } else {
            binding.dialerGridPanel.dialerGridInputRow.layoutParams.height =
                    resources.getDimensionPixelOffset(R.dimen.dialer_grid_panel_input_height)
        }
        var heightChanged = false
        // In portrait, when no list fits, the list is removed and the keypad takes all the height
        // left after quick search. A layout pass is posted so the new heights apply.
        if (!isLandscape && hidingContactList) {
            recycler.visibility = View.GONE
            binding.dialerGridPanel.root.layoutParams.height = heightAfterQuickSearch
            heightChanged = true
        }
        if (heightChanged)
            post { layout.requestLayout() }
    }

    /**
     * The immediate listener for edits. Only afterTextChanged does work: the dial-plan check, the
     * clear button, text sizing and developer commands.
     */
    private val mPhoneNumberTextWatcher = object : TextWatcher {
        @Suppress("EmptyFunctionBlock")
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            /* no-op */
        }

        @Suppress("EmptyFunctionBlock")
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            /* no-op */
        }

        override fun afterTextChanged(s: Editable) {
            val dtmfMode = presenter.isDtmfMode
            if (!dtmfMode) {
                // Each edit is checked at once against the non-timer dial plans. See
                // applyProvisioningDialPlan.
                applyProvisioningDialPlan(s.toString(), false)
            }
            // The clear button appears only for non-empty text outside DTMF mode.
            if (!dtmfMode && s.toString().isNotEmpty()) {
                binding.dialerGridPanel.dialerClear.visibility = View.VISIBLE
            } else {
                binding.dialerGridPanel.dialerClear.visibility = View.GONE
            }

            val length = s.toString().trim { it <= ' ' }.length
            val textSizeMultiWindowDecrement = resources.getInteger(R.integer.textSizePhoneBoxMultiWindowDecrement)
            val textSizeBig = activity.resources.getInteger(R.integer.textSizePhoneBox)
            val textSizeSmaller = activity.resources.getInteger(R.integer.textSizePhoneBoxSmaller)
            val textSizeSmallest = activity.resources.getInteger(R.integer.textSizePhoneBoxSmallest)
            // The font shrinks as the trimmed number grows. Under 8 characters uses the big size,
            // 8 to 13 (for example 10) uses the smaller size, and 14 or more uses the smallest
            // size.
            val textSize: Int = when {
                (8 <= length) and (length < 14) ->
                    textSizeSmaller
                14 <= length ->
                    textSizeSmallest
                else ->
                    textSizeBig
            }
            // In multi-window mode each size is lowered by the decrement resource. The result is
            // applied in sp units.
            val textSizeDiminished = if (AndroidUtils.isInMultiWindowMode(activity)) textSize - textSizeMultiWindowDecrement else textSize

            binding.dialerGridPanel.dialerEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeDiminished.toFloat())

            if (!dtmfMode) { //don't check in dtmf mode
                // DevUtils.react gets the box text and a navigation callback. When it reports that
                // it handled the text, its lastMessage, if any, is toasted and the box is cleared.
                if (DevUtils.react(binding.dialerGridPanel.dialerEdit.text.toString(), activity, coordinator.flow()::goTo)) {
                    if (DevUtils.lastMessage.isNotEmpty()) {
                        toastShort(DevUtils.lastMessage)
                    }
                    binding.dialerGridPanel.dialerEdit.setText("")
                }
            }
        }
    }

    private fun updateSuggestionBackground() {
        // Inside a dialog, in DTMF mode, or when the layout has no background view, the list
        // visibility is left alone.
        if (mSuggestionBackgroundImage == null || isInsideDialog || presenter.isDtmfMode) {
            return
        }

        // The background is shown while nothing is typed or no suggestion is listed
        val empty = binding.dialerGridPanel.dialerEdit.text.isEmpty() ||
                (recycler.adapter!!.itemCount <= 0 && recycler.visibility == View.VISIBLE)
        // The background and the list take turns: exactly one of the two is visible after this
        // call.
        mSuggestionBackgroundImage!!.visibility = if (empty) View.VISIBLE else View.GONE
        recycler.visibility = if (empty) View.GONE else View.VISIBLE

        // When the feature is on and a URL is set, the image is loaded from that URL. The bundled
        // background is shown while loading and on failure.
        if (presenter.isFeatureSuggestionBgReplace() && !TextUtils.isEmpty(presenter.getSuggestionBgUrl())) {
            Glide.with(activity)
                .load(presenter.getSuggestionBgUrl())
                    .placeholder(R.drawable.dialer_suggestion_background)
                    .error(R.drawable.dialer_suggestion_background)
                    .into(mSuggestionBackgroundImage!!)
        }
    }

    private fun layoutQuickSearch() {
        val backgroundColor: Int = presenter.getBackgroundColor()
        // Creates the adapter and layout manager and gives both the rows and the list the
        // presenter's background color.
        setAdapter(backgroundColor)
        recycler.setBackgroundColor(backgroundColor)
        layoutSuggestionBackground()
    }

    private fun layoutSuggestionBackground() {
        if (mSuggestionBackgroundImage != null && !isInsideDialog && !presenter.isDtmfMode && !AndroidUtils.isLandscape(activity)) {
            // The background fills the portrait height left after the status bar, the navigation
            // bar, the action bar, one list row and the keypad. In landscape, dialogs and DTMF
            // mode the layout height is kept.
            mSuggestionBackgroundImage!!.layoutParams.height = AndroidUtils.Screen.getScreenSize(activity).y -
                    AndroidUtils.getStatusBarHeight(activity) - AndroidUtils.getNavigationBarHeight(activity) -
                    binding.dialerActionBar.root.height -
                    resources.getDimensionPixelSize(R.dimen.list_item_size) -
                    resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height)
        }
    }

    private fun setAdapter(backgroundColor: Int) {
        // The adapter calls back into this screen when a permission row is clicked and when a
        // contact match is clicked.
        mAdapter = T9ContactAdapter(branding, this::requestPermissionClicked, this::t9ItemClicked)
        mAdapter.setViewHolderBackgroundColor(backgroundColor)
        recycler.setLayoutManager(PatchedLinearLayoutManager(activity))
        recycler.setAdapter(mAdapter)
    }

    protected open fun initializeRecycler() {
        // Nothing is set up until READ_CONTACTS is granted, and at most once after that. onResume
        // and the permission result call this again to catch a late grant.
        if (checkPermission(android.Manifest.permission.READ_CONTACTS) && !mRecyclerInitialized) {
            mRecyclerInitialized = true
            if (isInTabletMode || AndroidUtils.isPortrait(activity)) {
                // Slide the dial pad away while the suggestion list is scrolled
                recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // An empty list has nothing to scroll, so the keypad stays put.
                        if (recyclerView.adapter!!.itemCount == 0) {
                            return
                        }
                        // Dragging or flinging the list slides the keypad down by its own height
                        // over 300 ms and hides the keyboard. The FAB and a match click bring it
                        // back.
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            val dialerHeight: Int = binding.dialerGridPanel.root.height
                            binding.dialerGridPanel.root.animate().translationY(dialerHeight.toFloat()).setDuration(300)
                            hideKeyboard()
                        }
                    }
                })
            }
        }
    }

    private fun requestPermissionClicked() {
        // The request code here is the one onRequestPermissionsResult checks. The explanation
        // string is passed along with the request.
        requestPermission(
            android.Manifest.permission.READ_CONTACTS,
            103,
            getString(R.string.tQuickSearchPermissionRequestExplanation)
        )
    }

    private fun t9ItemClicked(item: T9ListItem.Contact) {
        Analytics.send("smart_dial_match_clicked")
        presenter.dial(item.number.toString())
        // After dialing a match, a keypad slid away by scrolling is snapped back at once, without
        // animation.
        if (binding.dialerGridPanel.root.translationY > 0) {
            binding.dialerGridPanel.root.translationY = 0f;
        }
    }

    private fun hideAccountBalanceStatus() {
        // The text is also cleared, so a later VISIBLE state shows no stale balance.
        binding.dialerActionBar.dialerAccountBalance.visibility = View.GONE
        binding.dialerActionBar.dialerAccountBalance.text = ""
    }

    private fun setupAccountBalanceStatusError() {
        // A previous retry timer is dropped first. The error text then stays for the presenter's
        // interval in seconds and is hidden when the timer fires.
        dispose(mAccountBalanceTimerDisposable)
        val retryTimeInterval = presenter.getAccountBalanceTimeInterval()
        binding.dialerActionBar.dialerAccountBalance.visibility = View.VISIBLE
        binding.dialerActionBar.dialerAccountBalance.text = getString(R.string.tUnableRetrieveBalance)
        mAccountBalanceTimerDisposable = Single.timer(retryTimeInterval.toLong(), TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _, _ -> hideAccountBalanceStatus() }
    }

    private fun refreshAdapter() {
        // Replaces the adapter's items with the presenter's current T9 data. Callers refresh the
        // suggestion background afterwards, because the count may change.
        mAdapter.setData(presenter.getT9Data())
    }

    /**
     * Shows a short toast centred horizontally on the view, below it when there is
     * no room above, otherwise above it.
     */
    private fun showToolTip(view: View, text: CharSequence) {
        if (TextUtils.isEmpty(text)) {
            return
        }
        val screenPos = IntArray(2)
        val displayFrame = Rect()
        view.getLocationOnScreen(screenPos)
        view.getWindowVisibleDisplayFrame(displayFrame)
        val context = view.context
        val width = view.width
        val height = view.height
        // The x offset is measured from the screen centre because of CENTER_HORIZONTAL. A 40 px
        // view at x = 100 has midX 120, and on a 1080 px screen the offset is 120 - 540 = -420.
        val midX = screenPos[0] + width / 2
        val screenWidth = context.resources.displayMetrics.widthPixels
        // 48 dp is converted to pixels with the display density. At density 3.0 this gives 144 px.
        val estimatedToastHeight = (ESTIMATED_TOAST_HEIGHT_DIPS * context.resources.displayMetrics.density).toInt()
        val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
        // A view closer to the top than one toast height gets the toast just below it. Otherwise
        // the toast goes one toast height above the view. Both y values are relative to the
        // visible frame's top.
        if (screenPos[1] < estimatedToastHeight) {
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, midX - screenWidth / 2,
                screenPos[1] - displayFrame.top + height)
        } else {
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, midX - screenWidth / 2,
                screenPos[1] - displayFrame.top - estimatedToastHeight)
        }
        toast.show()
    }

    private fun resizeRecyclerForDialogs() {
        // Only a dialog that hosts the full dialer gets a fixed list height: the keypad height
        // plus 1.9 rows in portrait, or one row in landscape. With a 1000 px keypad and 150 px
        // rows, portrait gives 1000 + round(285) = 1285.
        if (isInsideDialog && !presenter.isDtmfMode) {
            if (AndroidUtils.isPortrait(activity)) {
                binding.dialerScreenRecycler.layoutParams.height =
                    resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height) +
                            (resources.getDimensionPixelSize(R.dimen.list_item_size) * LIST_MULTI_WINDOW_SIZE_RATIO).roundToInt()
            } else {
                binding.dialerScreenRecycler.layoutParams.height =
                    resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height) +
                            resources.getDimensionPixelSize(R.dimen.list_item_size)
            }
        }
    }

    private fun showOverflowMenu() {
        // Without a default menu provider, nothing opens. Otherwise the popup is inflated from the
        // provider's menu, its items are updated, and clicks go through onMenuItemClickWithCatch
        // to the provider.
        val defaultMenuProvider = screenManager.defaultMenuProvider
        if (defaultMenuProvider != null) {
            val popup = PopupMenu(activity, binding.dialerActionBar.dialerOverflowAnchor, Gravity.TOP)
            popup.inflate(defaultMenuProvider.menuId)
            defaultMenuProvider.updateMenuItems(popup.menu, "")
            popup.onMenuItemClickWithCatch { item -> defaultMenuProvider.onMenuItemClick(item) }
            showPopupMenu(popup)
        }
    }

    override fun recolorAll() {
        super.recolorAll()
        // The dial button is recolored after the base pass, because its layers are built by hand
        // in recolorDialButton.
        recolorDialButton()
    }

    override fun recolorViews(branding: Branding) {
        super.recolorViews(branding)
        branding.colorBackgroundSolid(binding.dialerRoot, ESetting.ColorPhoneNumberBackground)
        branding.colorBackgroundSolid(binding.dialerActionBar.root, ESetting.ColorNavBar)
        binding.dialerActionBar.dialerMenuIcon.setImageDrawable(recolorForToolbar(AndroidUtils.getDrawable(activity, R.drawable.ic_baseline_menu_24)))
        branding.rippleOnTouchUnbounded(binding.dialerActionBar.dialerMenuIcon, ESetting.ColorBrandDefault)
        branding.colorText(binding.dialerActionBar.dialerAccountName, ESetting.ColorSegControl)
        branding.colorText(binding.dialerActionBar.dialerAccountStatus, ESetting.ColorSegControl)
        branding.colorText(binding.dialerActionBar.dialerAccountBalance, ESetting.ColorSegControl)
        branding.colorImageViewWithContrastTintBothForNormalAndClicked(binding.dialerActionBar.dialerOverflow, ESetting.ColorNavBar, ESetting.ColorBrandDefault)
        branding.rippleOnTouchUnbounded(binding.dialerActionBar.dialerOverflow, ESetting.ColorBrandDefault)
        branding.colorBackgroundSolid(recycler, ESetting.ColorPhoneNumberBackground)
        val backgroundColor = presenter.getBackgroundColor()
        // The adapter rows get the presenter's background color again, so they follow a theme
        // change.
        mAdapter.setViewHolderBackgroundColor(backgroundColor)
        branding.colorTextContrastedStateList(binding.dialerGridPanel.dialerEdit, ESetting.ColorPhoneNumberText, ESetting.ColorPhoneSelection)
        branding.rippleOnTouchBounded(binding.dialerGridPanel.dialerEdit, ESetting.ColorPhoneSelection)
        branding.colorBackgroundSolid(binding.dialerGridPanel.dialerGridInputRow, ESetting.ColorPhoneNumberBackground)
        branding.rippleOnTouchUnbounded(binding.dialerActionBar.dialerAccountIconContainer, ESetting.ColorBrandDefault)
        branding.colorImageViewWithContrastTintWhenClicked(binding.dialerGridPanel.dialerClear, ESetting.ColorPhoneNumberText, ESetting.ColorBrandDefault)
        branding.rippleOnTouchUnbounded(binding.dialerGridPanel.dialerClear, ESetting.ColorBrandDefault)
        branding.colorBackgroundSolid(binding.dialerGridPanel.dialerSeparator, ESetting.ColorPhoneBackgroundDividers)
        branding.colorBackgroundSolid(binding.dialerGridPanel.root, ESetting.ColorPhoneBackground)
        // Each digit key is colored through the same branding helper. The star, hash, voicemail
        // and backspace keys are tinted as icons with their own ripples instead.
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton1)
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton2)
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton3)
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton4)
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton5)
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton6)
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton7)
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton8)
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton9)
        branding.colorDialerButton(binding.dialerGridPanel.dialerButton0)
        branding.colorImageViewWithContrastTintWhenClicked(binding.dialerGridPanel.dialerButtonAsteriskIcon, ESetting.ColorPhoneText, ESetting.ColorPhoneSelection)
        branding.rippleOnTouchUnbounded(binding.dialerGridPanel.dialerButtonAsterisk, ESetting.ColorPhoneSelection)
        branding.colorImageViewWithContrastTintWhenClicked(binding.dialerGridPanel.dialerButtonHashIcon, ESetting.ColorPhoneText, ESetting.ColorPhoneSelection)
        branding.rippleOnTouchUnbounded(binding.dialerGridPanel.dialerButtonHash, ESetting.ColorPhoneSelection)
        branding.colorImageViewWithContrastTintWhenClicked(binding.dialerGridPanel.dialerButtonVmIcon, ESetting.ColorPhoneText, ESetting.ColorPhoneSelection)
        branding.rippleOnTouchUnbounded(binding.dialerGridPanel.dialerButtonVm, ESetting.ColorPhoneSelection)
        branding.colorImageViewWithContrastTintWhenClicked(binding.dialerGridPanel.phoneBackspaceIcon, ESetting.ColorPhoneText, ESetting.ColorPhoneSelection)
        branding.rippleOnTouchUnbounded(binding.dialerGridPanel.dialerButtonBackspace, ESetting.ColorPhoneSelection)
        branding.colorFloatingActionButton(binding.dialerFab, ESetting.ColorBrandDefault)
    }

    /**
     * The call color fills the circle, a lighter shade is used for the pressed ripple, and a
     * contrasting color is used for the icon, so the symbol stays readable on any brand color.
     */
    private fun recolorDialButton() {
        val color = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneCall))
        val colorPressed = Coloring.lightenColor(color)
        val colorIcon = Coloring.getContrastColor(color)

        val layerDrawable = binding.dialerGridPanel.dialerButtonDialIcon.drawable as LayerDrawable
        val circle = activity.getDrawable(R.drawable.circle)!!
        circle.setTint(color)
        // Layer 0 becomes a ripple whose content and mask are the same tinted circle, so the
        // ripple stays inside the circle.
        layerDrawable.setDrawable(0, RippleDrawable(ColorStateList.valueOf(colorPressed), circle, circle))

        // Layer 1 is cast to BitmapDrawable, so the dial icon drawable in the layout and the
        // drawables swapped in by updateDialButton must be bitmaps.
        layerDrawable.getDrawable(1).let {
            val callIcon = it as BitmapDrawable
            callIcon.setTint(colorIcon)
        }
    }

    /**
     * The toolbar navigation shows the menu action, which matches the drawer opened by the menu
     * icon.
     */
    override fun getToolbarNavigationAction(): AbstractScreen.ToolbarNavigationAction = AbstractScreen.ToolbarNavigationAction.Menu
    override fun getTitle(): String = "NO TITLE HERE - REPORT THIS BUG"
    override fun getPresenterClass(): Class<Presenter> = DialerPresenter::class.java as Class<Presenter>

    companion object {
        // Bundle keys. SAVED_* are written by onSaveState, and KEY_* are read from config bundles
        // by the intent handlers and onStart.
        const val SAVED_LAYOUT_STATE = "SAVED_LAYOUT_STATE"
        const val SAVED_TYPED_NUMBER = "SAVED_TYPED_NUMBER"
        const val KEY_DIAL_NUMBER = "KEY_DIAL_NUMBER"
        const val KEY_ADD_CALL = "KEY_ADD_CALL"
        const val KEY_TRANSFER_CALL = "KEY_TRANSFER_CALL"
        const val KEY_DTMF_MODE = "KEY_DTMF_MODE"
        // Dial button opacity for the enabled and disabled states in updateDialButton.
        private const val ALPHA_FULL = 1.0f
        private const val ALPHA_DIMMED = 0.5f
        private const val DIALOG_GOOD_HELP = 13631490
        // Character count at which the key sound and the long-press '+' stop. DTMF tones are still
        // sent past it.
        private const val EDIT_BOX_MAX_SIZE = 63
        // Assumed toast height in dp, used by showToolTip to place the toast above or below its
        // view.
        private const val ESTIMATED_TOAST_HEIGHT_DIPS = 48
        // List height in rows, on top of the keypad height, for a dialer shown in a portrait
        // dialog.
        private const val LIST_MULTI_WINDOW_SIZE_RATIO = 1.9f
    }

}
