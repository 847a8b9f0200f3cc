package com.lanvino.voip.ui.main.dialer;

import android.Manifest;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.lanvino.common.analytics.DialSourceConstants;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.calllog.db.calllogtable.CallType;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkStateReceiver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.AccountsFlowable;
import com.lanvino.common.util.t9.T9ListItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import static com.lanvino.voip.ui.main.shared.AccountStatusForToolbarKt.getAccountStatusTextForToolbar;

/**
 * The dialer's side of the phone: dials typed numbers (a call, or in transfer mode the transfer of the active call; an
 * empty number brings back the last number called), sends DTMF in DTMF mode, plays the key tones, finds the contact
 * numbers that the typed keys match (T9), chooses the account to call from, and tells what the voicemail button does.
 */
public class DialerPresenter extends AbstractKotlinPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        /** The accounts changed: what the voicemail button does may have changed. */
        ACCOUNT_CHANGES,
        /** The number box is to show the event's number. */
        REFRESH_NUMBER_TO_DIAL,
        /** A message (the event's text) for the user. */
        SHOW_MESSAGE,
        /** A call was placed or transferred. */
        DIAL_FINISHED,
        /** New smart-search rows (getT9Data). */
        DATA_LOADED
    }

    /** What the button left of the dial button does. */
    public enum EVMStatus { GrabCall, QuickStartMenu, Hidden, VoiceMail }

    private final IAccountsChangeObserver mAccountsObserver = changes -> firePresenterEvent(Events.ACCOUNT_CHANGES);
    private volatile List<T9ListItem> mT9Data = Collections.emptyList();
    private final Object mT9Lock = new Object();
    /** Counts the filterT9 calls; only the rows of the latest call are published. */
    private int mT9Generation;
    private Function1<String, Boolean> mNeverAskChecked = permission -> false;
    private boolean mDtmfMode;
    private boolean mTransfer;
    private String mSavedTypedNumber = "";
    /** The number waiting for the account chosen to call it from. */
    private String mNumberForAccount;
    private ToneGenerator mToneGenerator;

    private Settings getSettings() { return BriaGraph.INSTANCE.getSettings(); }

    private IAccounts getAccounts() { return BriaGraph.INSTANCE.getAccounts(); }

    private PhoneController getPhoneCtrl() { return BriaGraph.INSTANCE.getPhoneCtrl(); }

    @Override
    public void onSubscribe() {
        getAccounts().attachChangeObserver(mAccountsObserver);
    }

    @Override
    public void onUnsubscribe() {
        getAccounts().detachChangeObserver(mAccountsObserver);
    }

    @Override
    public void onDestroy() {
        if (mToneGenerator != null) mToneGenerator.release();
    }

    public boolean isDtmfMode() { return mDtmfMode; }

    public void setDtmfMode(boolean dtmfMode) { mDtmfMode = dtmfMode; }

    /** Dialling transfers the active call. */
    public boolean isTransfer() { return mTransfer; }

    public void setTransfer() { mTransfer = true; }

    public void setDial() { mTransfer = false; }

    public String getSavedTypedNumber() { return mSavedTypedNumber; }

    public void setSavedTypedNumber(String number) { mSavedTypedNumber = number; }

    public void setUserHasCheckedNeverAskForPermission(Function1<String, Boolean> neverAskChecked) {
        mNeverAskChecked = neverAskChecked;
    }

    /**
     * Finds the rows for the typed text, then fires DATA_LOADED. Without contacts access the one row asks for it,
     * unless the user said never to ask again.
     */
    public void filterT9(String typed) {
        int generation;
        synchronized (mT9Lock) { generation = ++mT9Generation; }
        if (typed.isEmpty()) {
            publishT9(generation, Collections.emptyList());
        } else if (!PermissionHandler.checkPermission(getContext(), Manifest.permission.READ_CONTACTS)) {
            publishT9(generation, mNeverAskChecked.invoke(Manifest.permission.READ_CONTACTS)
                    ? Collections.emptyList() : Collections.singletonList(T9ListItem.RequestPermission.INSTANCE));
        } else {
            offloadLightWork(() -> {
                publishT9(generation, findContactNumbers(typed));
                return Unit.INSTANCE;
            });
        }
    }

    public List<T9ListItem> getT9Data() { return mT9Data; }

    private void publishT9(int generation, List<T9ListItem> data) {
        synchronized (mT9Lock) {
            if (generation != mT9Generation) return;
            mT9Data = data;
        }
        firePresenterEvent(Events.DATA_LOADED);
    }

    private List<T9ListItem> findContactNumbers(String typed) {
        List<T9ListItem> found = new ArrayList<>();
        try (Cursor cursor = getContext().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                T9ListItem.Contact match = T9ListItem.Contact.Companion.match(typed,
                        TextUtils.isEmpty(cursor.getString(0)) ? "" : cursor.getString(0),
                        TextUtils.isEmpty(cursor.getString(1)) ? "" : cursor.getString(1));
                if (match != null) found.add(match);
            }
        }
        return found;
    }

    /** For the account chooser: the active SIP accounts, the primary one checked; [forDial] to call [number] from the choice. */
    public Bundle getAccountSelectData(boolean forDial, String number) {
        mNumberForAccount = forDial ? number : null;
        Account primary = getAccounts().getPrimaryAccount();
        Bundle args = new Bundle(2);
        args.putSerializable("ACCOUNT_FILTER", AccountSelectScreen.FilterType.FILTER_SIP_ACTIVE);
        args.putInt("ACCOUNT_ID", primary == null ? -1 : primary.getId());
        return args;
    }

    /** Calls the waiting number from [account]; without one, [account] becomes the primary account. */
    public void finishAccountSelection(Account account) {
        String number = mNumberForAccount;
        mNumberForAccount = null;
        if (number != null) dial(number, account);
        else getAccounts().setPrimaryAccount(account);
    }

    /** Only the dial pad types: the system keyboard stays closed. */
    public boolean disableNativeKeyboardOnDialpad() { return getSettings().getBool(ESetting.DisableNativeKeyboardOnDialpad); }

    public boolean disableEditMenuOnDialpad() { return getSettings().getBool(ESetting.DisableEditMenuOnDialpad); }

    public boolean longPressOneForVoicemail() { return getSettings().getBool(ESetting.LongPressOneForVoicemail); }

    public boolean hideInitialCursorOnDialpad() { return getSettings().getBool(ESetting.HideInitialCursorOnDialpad); }

    public boolean isFeatureSuggestionBgReplace() { return getSettings().getBool(ESetting.FeatureSuggestionBgReplace); }

    public String getSuggestionBgUrl() { return getSettings().getStr(ESetting.SuggestionBgUrl); }

    public int getBackgroundColor() { return Coloring.decodeColor(getSettings().getStr(ESetting.ColorPhoneNumberBackground)); }

    /** Seconds the balance error stays shown. */
    public int getAccountBalanceTimeInterval() { return getSettings().getInt(ESetting.AccountBalanceTimeInterval); }

    /**
     * Hidden when the voicemail button is switched off; grabbing a call when a grab-call number is set; the quick
     * start menu when it has items; else the voicemail.
     */
    public EVMStatus getVmStatus() {
        if (getSettings().getBool(ESetting.FeatureHideVoiceMailButton)) return EVMStatus.Hidden;
        if (!getSettings().getStr(ESetting.GrabCallNumber).isEmpty()) return EVMStatus.GrabCall;
        if (!new QuickStartDataProvider(getSettings()).getItems().isEmpty()) return EVMStatus.QuickStartMenu;
        return EVMStatus.VoiceMail;
    }

    /** Calls the primary account's voicemail. */
    public void callVoiceMail() {
        Account primary = getAccounts().getPrimaryAccount();
        String number = primary == null ? "" : primary.getStr(EAccountSetting.VMNumber);
        if (TextUtils.isEmpty(number)) firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tNoVoiceMailNumber));
        else call(number, primary, DialSourceConstants.VOICE_MAIL);
    }

    public void processVoiceMail() { callVoiceMail(); }

    /** Takes over the user's call from another device, by calling the grab-call number. */
    public void grabCall() { call(getSettings().getStr(ESetting.GrabCallNumber), null, DialSourceConstants.DIAL_PAD); }

    /** Calls [number] from the primary account, or transfers the active call to it; an empty number shows the last number called. */
    public void dial(String number) {
        if (!TextUtils.isEmpty(number)) {
            dial(number, null);
            return;
        }
        BriaGraph.INSTANCE.getCallLogRepo().getLast(CallType.OUTGOING).subscribeOn(Schedulers.io())
                .subscribe(last -> firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, last.getNumber()), error -> debug("No number to redial: " + error));
    }

    public void dial(String number, Account account) {
        if (mTransfer) {
            if (getPhoneCtrl().transfer(number)) firePresenterEvent(Events.DIAL_FINISHED);
            else firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tTransferFailed));
        } else {
            call(number, account, DialSourceConstants.DIAL_PAD);
        }
    }

    private void call(String number, Account account, String source) {
        PhoneController phoneCtrl = getPhoneCtrl();
        if (phoneCtrl.call(number, account, "", CallData.ECallType.Generic, source)) {
            mSavedTypedNumber = "";
            firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "");
            firePresenterEvent(Events.DIAL_FINISHED);
        } else {
            firePresenterEvent(Events.SHOW_MESSAGE, phoneCtrl.getLastError().getDescription());
        }
    }

    /** Sends the key as DTMF on the active call, sounding it. */
    public void sendDtmf(int keycode) {
        char digit = keyChar(keycode);
        if (digit == 0) return;
        getPhoneCtrl().sendDtmf(String.valueOf(digit));
        playPressedButtonSound(keycode);
    }

    /** Sounds the key's tone, when the system's dial pad tones are on. */
    public void playPressedButtonSound(int keycode) {
        char digit = keyChar(keycode);
        if (digit == 0 || android.provider.Settings.System.getInt(getContext().getContentResolver(),
                android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 0) return;
        if (mToneGenerator == null) mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
        int tone = digit == '*' ? ToneGenerator.TONE_DTMF_S : digit == '#' ? ToneGenerator.TONE_DTMF_P
                : digit == '+' ? ToneGenerator.TONE_DTMF_0 : ToneGenerator.TONE_DTMF_0 + digit - '0';
        mToneGenerator.startTone(tone, TONE_MS);
    }

    /** The digit of a dial pad key; 0 for other keys. */
    private static char keyChar(int keycode) {
        if (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9) return (char) ('0' + keycode - KeyEvent.KEYCODE_0);
        switch (keycode) {
            case KeyEvent.KEYCODE_STAR: return '*';
            case KeyEvent.KEYCODE_POUND: return '#';
            case KeyEvent.KEYCODE_PLUS: return '+';
            default: return 0;
        }
    }

    /** There is more than one account to call from. */
    public boolean canChooseDialOutAccount() { return getAccounts().getAccounts(AccountsFilter.ACTIVE_SIP).size() > 1; }

    /** The primary account can place calls. */
    public Flowable<Boolean> getCanDial() {
        return BriaGraph.INSTANCE.getAccountsFlowable().getFlowable()
                .map(data -> data.getPrimaryAccount() != null && data.getPrimaryAccount().isReadyToPlaceCall());
    }

    public Flowable<String> getPrimaryAccountName() {
        return BriaGraph.INSTANCE.getAccountsFlowable().getFlowable()
                .map(data -> data.getPrimaryAccount() == null ? "" : data.getPrimaryAccount().getStr(EAccountSetting.AccountName));
    }

    /** The primary account's registration state in words, or that there is no network. */
    public Flowable<String> getAccountStatus() {
        AccountsFlowable accountsFlowable = BriaGraph.INSTANCE.getAccountsFlowable();
        NetworkStateReceiver network = BriaGraph.INSTANCE.getNetworkStateReceiver();
        return Flowable.combineLatest(accountsFlowable.getFlowable(),
                        network.getNetworkEventFlowable().startWith(Flowable.fromCallable(network::getActiveNetworkEvent)),
                        (data, event) -> getAccountStatusTextForToolbar(id -> getString(id), getSettings(), event.getNetworkType(), data))
                .debounce(50, TimeUnit.MILLISECONDS, Schedulers.computation())
                .onBackpressureLatest();
    }

    private static final int TONE_VOLUME = 80;
    private static final int TONE_MS = 150;
}
