/*
 * Keeps an account's voicemail counts in step with message-waiting notices, which arrive either as
 * SIP MWI events from the SDK or as push bundles. onChannelStateChanged follows the SIP channel's
 * life. It adds the SDK listener on Created, starts a subscription on Registered when the account
 * enables it, ends it on Unregistering and removes the listener on Deleted. It does nothing while
 * the account has no VM number. The SDK listener and onPushMessage each build an MwiData and pass
 * it to updateMwiAccountSettings, which writes the three MWI settings and notifies the observer
 * only when something differs from what is stored. mSubscription holds the running subscription
 * and is cleared when it ends, is terminated or is unsubscribed.
 */
package com.lanvino.common.controller.accounts.core.registration.modules.mwi;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.IRegistrationManagerObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.sdkwrapper.SdkLog;
import com.lanvino.common.util.kotlin.ListUtils;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipMwiApi;
import com.counterpath.sdk.SipMwiSubscription;
import com.counterpath.sdk.handler.SipMessageWaitingIndicationHandler;
import com.counterpath.sdk.pb.Mwi;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;

public class MwiHandler {

    private final static String TAG = "MwiHandler";

    /**
     * Stored in MwiWaitingMsg when an event has no item of type 0 but reports messages waiting.
     */
    public static final String SIP_MESSAGES_WAITING_YES = "yes";
    /**
     * Stored instead when such an event reports no messages.
     */
    private final static String SIP_MESSAGES_WAITING_NO = "no";

    /**
     * Held weakly so this handler does not keep the account data reachable; the entry points check
     * get() for null before doing work.
     */
    private WeakReference<AccountData> mAccountDataRef;
    /**
     * Set by subscribe and null when none is running; incoming end and termination events are
     * matched against its handle before it is cleared.
     */
    private SipMwiSubscription mSubscription;
    /**
     * Told which settings changed after new MWI values are stored; may be null, and then nothing
     * is notified.
     */
    private IRegistrationManagerObserver mRegistrationManagerObserver;

    public MwiHandler(AccountData accountData, IRegistrationManagerObserver registrationManagerObserver) {
        mAccountDataRef = new WeakReference<>(accountData);
        mRegistrationManagerObserver = registrationManagerObserver;
    }

    /**
     * Acts only on SIP channels that carry an SDK account; other channel types, and states other
     * than the four below, are ignored.
     */
    public void onChannelStateChanged(AbstractRegistrationChannel channel) {
        AccountsLog.d(TAG, "onChannelStateChanged - channel" +  channel.getChannel().name());
        // With no VM number every state is skipped, so such an account gets neither the listener
        // nor a subscription.
        if (mAccountDataRef.get() == null || TextUtils.isEmpty(mAccountDataRef.get().getStr(EAccountSetting.VMNumber))) {
            AccountsLog.d(TAG, "onChannelStateChanged - early exit account does not have VM number" );
            return;
        }

        if (channel.getChannel() == ERegistrationChannel.Sip) {
            SipAccount account = (SipAccount) channel.getData().get(ERegistrationChannelData.SdkAccount);
            if (account != null) {
                AccountsLog.d(TAG, "onChannelStateChanged - sdk account " + account);
                ESipRegistrationState state = (ESipRegistrationState) channel.getState();
                if (state == ESipRegistrationState.Created) {
                    addHandler(account);
                }
                else if (state == ESipRegistrationState.Registered) {
                    // The MwiSubscription setting gates subscribing; with it off, a registered
                    // account keeps the listener but starts no subscription.
                    if (mAccountDataRef.get().getBool(EAccountSetting.MwiSubscription))
                        subscribe(account);
                }
                else if (state == ESipRegistrationState.Unregistering) {
                    unsubscribe();
                }
                else if (state == ESipRegistrationState.Deleted) {
                    removeHandler(account);
                }
            }
        }
    }

    /**
     * Added to and removed from each SIP account's MWI API as one shared instance; its callbacks
     * run handleIncomingMWIStatusEvent and keep mSubscription in step with the SDK.
     */
    private SipMessageWaitingIndicationHandler mMwiHandler = new SipMessageWaitingIndicationHandler() {


        @Override
        public void onIncomingMWIStatusEvent(SipMwiSubscription subscription, Mwi.MwiEvents.IncomingMWIStatusEvent event) {
            // The account data may already be gone; the log then shows null, the event is still
            // handled and updateMwiAccountSettings does nothing.
            AccountData accountData = mAccountDataRef.get();
            AccountsLog.d(TAG, "onIncomingMWIStatusEvent - received incoming mwi status event for " + (accountData == null ? null : accountData.getStr(EAccountSetting.AccountName)));

            handleIncomingMWIStatusEvent(subscription, event);
        }

        @Override
        public void onMWISubscriptionEndedEvent(SipMwiSubscription subscription, Mwi.MwiEvents.MWISubscriptionEndedEvent event) {
            SdkLog.logArgs(event);
            AccountsLog.i(TAG, "onMWISubscriptionEndedEvent - subscription has ended");
            // Compares handles so an end event for an older or foreign subscription does not drop
            // the current one.
            if (mSubscription != null && subscription.handle() == mSubscription.handle()) {
                AccountsLog.i(TAG, "onMWISubscriptionEndedEvent - subscription has ended for existing subscription");
                mSubscription = null;
            }
            else {
                AccountsLog.i(TAG, "onMWISubscriptionEndedEvent - subscription has ended for non-existing subscription");
            }
        }

        @Override
        public void onMWISubscriptionStateChangedEvent(SipMwiSubscription subscription, Mwi.MwiEvents.MWISubscriptionStateChangedEvent event) {
            SdkLog.logArgs(event);

            // 1430 is the terminated subscription state
            if (event.getSubscriptionState() == 1430) {
                AccountsLog.i(TAG, "onMWISubscriptionStateChangedEvent - subscription has been terminated");
                if (mSubscription != null && subscription.handle() == mSubscription.handle()) {
                    AccountsLog.i(TAG, "onMWISubscriptionStateChangedEvent - subscription has been terminated for existing subscription");
                    mSubscription = null;
                } else {
                    AccountsLog.i(TAG, "onMWISubscriptionStateChangedEvent - subscription has been terminated for non-existing subscription");
                }
            }
        }

        @Override
        public void onNewMWISubscriptionEvent(SipMwiSubscription subscription, Mwi.MwiEvents.NewMWISubscriptionEvent event) {
            SdkLog.logArgs(event);
        }
    };

    /**
     * Counts come as strings; a missing or non-numeric one is logged and left at 0, e.g.
     * oldMessageCount "abc" with newMessageCount "3" stores 3 new and 0 saved.
     */
    public void onPushMessage(Bundle msgBundle) {

        AccountData accountData = mAccountDataRef.get();
        if (accountData == null) {
            return;
        }
        AccountsLog.d(TAG, "onPushMessage - received incoming mwi status event for " + accountData.getStr(EAccountSetting.AccountName));
        int oldMsgCount = 0;
        int newMsgCount = 0;

        try {
            String old = msgBundle.getString("oldMessageCount");
            oldMsgCount = Integer.parseInt(old);
        }

        catch (NumberFormatException e) {
            AccountsLog.e(TAG, e.toString());
        }
        try {
            String newMsg = msgBundle.getString("newMessageCount");
            newMsgCount = Integer.parseInt(newMsg);
        }
        catch (NumberFormatException e) {
            AccountsLog.e(TAG, e.toString());
        }

        String servingClusterURL = msgBundle.getString("servingClusterURL");
        String currentServingClusterURL = accountData.getStr(EAccountSetting.ServingClusterUrl);

        // The push is dropped only when both URLs are non-empty and differ; if either is empty the
        // counts are applied.
        if (!TextUtils.isEmpty(servingClusterURL) && !TextUtils.isEmpty(currentServingClusterURL) && !servingClusterURL.equals(currentServingClusterURL)) {
            AccountsLog.d(TAG, "onPushMessage - push mwi from non-serving server url, current serving serverurl = " + currentServingClusterURL + ", msg from " + servingClusterURL);
        } else {
            MwiData mwiData = new MwiData();
            // An empty message means a stored "yes" or "no" now differs, so an update is sent even
            // if the counts are unchanged.
            mwiData.mwiWaitingMsg = "";
            mwiData.savedMessageCount = oldMsgCount;
            mwiData.newMessageCount = newMsgCount;
            AccountsLog.d(TAG, "onPushMessage - mwi : " + newMsgCount + "/" + oldMsgCount);
            updateMwiAccountSettings(mwiData);
        }
    }

    /**
     * Counts are compared exactly and the message is compared ignoring case, only when both sides
     * are non-null, so a null alone never counts as a change. If anything differs, all three
     * settings are written and the observer is asked to update them. E.g. stored 2 new and 5 saved
     * with "", and incoming 2/5 with "", changes nothing and sends no update.
     */
    private void updateMwiAccountSettings(MwiData mwiData) {

        AccountData accountData = mAccountDataRef.get();
        if (null != accountData) {
            boolean dataChanged = accountData.getInt(EAccountSetting.NewVMCount) != mwiData.getNewMessageCount() ||
                                  accountData.getInt(EAccountSetting.SavedVMCount) != mwiData.getSavedMessageCount();

            String accountMwiWaitingMessage = accountData.getStr(EAccountSetting.MwiWaitingMsg);
            String mwiStateMessage = mwiData.getMwiWaitingMsg();
            boolean waitingMsgChanged = (accountMwiWaitingMessage != null) && (mwiStateMessage != null )
                    && (!accountMwiWaitingMessage.equalsIgnoreCase(mwiData.getMwiWaitingMsg()));

            // Act if the message counts or the waiting message have changed
            if (dataChanged || waitingMsgChanged) {
                accountData.set(EAccountSetting.NewVMCount, mwiData.getNewMessageCount());
                accountData.set(EAccountSetting.SavedVMCount, mwiData.getSavedMessageCount());
                accountData.set(EAccountSetting.MwiWaitingMsg, mwiData.getMwiWaitingMsg());

                if (mRegistrationManagerObserver != null) {
                    mRegistrationManagerObserver.onUpdateRequested(EnumSet.of(EAccountSetting.NewVMCount, EAccountSetting.SavedVMCount, EAccountSetting.MwiWaitingMsg));
                }
            }
        }
    }

    /**
     * Counts come from the first item of type 0. If there is none, only the event's has-messages
     * flag is kept as "yes" or "no", and both counts become -1.
     */
    private void handleIncomingMWIStatusEvent(SipMwiSubscription subscription, Mwi.MwiEvents.IncomingMWIStatusEvent event) {
        List<Mwi.MessageWaitingItem> mwItems = event.getItemsList();
        AccountsLog.d(TAG, "onIncomingMWIStatusEvent - item count: " + mwItems.size() + " has messages: " +  event.getHasMessages());
        Mwi.MessageWaitingItem waitingItem;

        MwiData mwiData = new MwiData();

        waitingItem = ListUtils.firstOrNull(mwItems, (msgWaitingItem) -> msgWaitingItem.getType() == 0);

        if (waitingItem == null) {
            mwiData.mwiWaitingMsg = event.getHasMessages() ? SIP_MESSAGES_WAITING_YES : SIP_MESSAGES_WAITING_NO;
            mwiData.newMessageCount = -1;
            mwiData.savedMessageCount = -1;
            AccountsLog.d(TAG, "onIncomingMWIStatusEvent - mwi: " + mwiData.getMwiWaitingMsg());

        }
        else {
            mwiData.mwiWaitingMsg = "";
            mwiData.newMessageCount = waitingItem.getNewMessageCount();
            mwiData.savedMessageCount = waitingItem.getOldMessageCount();
            AccountsLog.d(TAG, "onIncomingMWIStatusEvent - mwi: " + waitingItem.getNewMessageCount() + "/" + waitingItem.getOldMessageCount());
        }
        updateMwiAccountSettings(mwiData);
    }

    private void subscribe(SipAccount account) {
        AccountsLog.d(TAG, "subscribe - for account " + account);
        // Replaces mSubscription with the new subscription, whose later events the listener
        // matches by handle.
        mSubscription = SipMwiApi.get(account).createSubscription();
        mSubscription.start();
    }

    /**
     * Clears mSubscription at once; the SDK's later end event then finds no match and only logs.
     */
    private void unsubscribe() {
        AccountsLog.d(TAG, "unsubscribe");
        if (mSubscription != null) {
            mSubscription.end();
            mSubscription = null;
        }
    }

    private void addHandler(SipAccount account) {
        AccountsLog.d(TAG, "addHandler - for account " + account);
        SipMwiApi mwiApi = SipMwiApi.get(account);
        mwiApi.addHandler(mMwiHandler);
    }

    private void removeHandler(SipAccount account) {
        AccountsLog.d(TAG, "removeHandler - for account " + account);
        SipMwiApi mwiApi = SipMwiApi.get(account);
        mwiApi.removeHandler(mMwiHandler);
    }

    /**
     * One item of type 5 means the type-0 lookup finds nothing and the flag path runs, storing
     * "yes" with both counts -1. The subscription is built from null and 0 and is never read by
     * handleIncomingMWIStatusEvent.
     */
    public void simulateMwiWithUnknownItemType() {
        Mwi.MwiEvents.IncomingMWIStatusEvent event = new Mwi.MwiEvents.IncomingMWIStatusEvent();
        event.setHasMessages(true);
        Mwi.MessageWaitingItem item = new Mwi.MessageWaitingItem();
        item.setType(5);
        event.addItems(item);

        SipMwiSubscription subscription = new SipMwiSubscription(null, 0);
        handleIncomingMWIStatusEvent(subscription, event);
    }



}
