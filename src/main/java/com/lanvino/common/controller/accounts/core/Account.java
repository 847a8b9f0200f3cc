package com.lanvino.common.controller.accounts.core;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.XmppAccount;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.Collections;
import java.util.List;

/**
 * One account: its settings (AccountData), whether it is enabled, and its registration. Accounts makes them; an
 * account without a registration manager (none yet, or a type that does not register) is Unregistered.
 */
public class Account {
    private final int mId;
    private final String mIdentifier;
    private final AccountData mData;
    private final boolean mTemporary;
    private volatile boolean mEnabled;
    private volatile AbstractRegistrationManager mRegistrationManager;

    Account(int id, String identifier, AccountData data, boolean temporary, boolean enabled) {
        mId = id;
        mIdentifier = identifier;
        mData = data;
        mTemporary = temporary;
        mEnabled = enabled;
    }

    public int getId() { return mId; }

    /** Stable text id: type and address at creation, e.g. "Sip:alice@example.com". */
    public String getIdentifier() { return mIdentifier; }

    public EAccountType getType() { return mData.getAccountType(); }

    public AccountData getData() { return mData; }

    /** Temporary accounts are not stored: they last until deleted or the app ends. */
    public boolean isTemporary() { return mTemporary; }

    public boolean isEnabled() { return mEnabled; }

    void setEnabled(boolean enabled) { mEnabled = enabled; }

    AbstractRegistrationManager getRegistrationManager() { return mRegistrationManager; }

    void setRegistrationManager(AbstractRegistrationManager manager) { mRegistrationManager = manager; }

    public String getStr(EAccountSetting setting) { return mData.getStr(setting); }

    public boolean getBool(EAccountSetting setting) { return mData.getBool(setting); }

    public int getInt(EAccountSetting setting) { return mData.getInt(setting); }

    /** user@domain from the current settings. */
    public String getUserAtDomain() { return getStr(EAccountSetting.UserName) + "@" + getStr(EAccountSetting.Domain); }

    public ERegistrationState getState() {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager == null ? ERegistrationState.Unregistered : manager.getState();
    }

    /** Enabled and registered. */
    public boolean isActive() { return mEnabled && getState() == ERegistrationState.Registered; }

    public boolean isReadyToPlaceCall() { return getType() == EAccountType.Sip && isActive(); }

    public List<AbstractRegistrationManager.RegistrationChannelId> getChannels() {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager == null ? Collections.emptyList() : manager.getChannelIds();
    }

    public boolean channelExists(ERegistrationChannel channel) { return getRegistrationChannel(channel, 0) != null; }

    /** The state of the account's first channel of that kind; null when it has none. */
    public IRegistrationChannelState getChannelState(ERegistrationChannel channel) { return getChannelState(channel, 0); }

    public IRegistrationChannelState getChannelState(ERegistrationChannel channel, int id) {
        AbstractRegistrationChannel registrationChannel = getRegistrationChannel(channel, id);
        return registrationChannel == null ? null : registrationChannel.getState();
    }

    /** Why the channel failed to register, or null. */
    public IAccountError getError(ERegistrationChannel channel, int id) {
        AbstractRegistrationChannel registrationChannel = getRegistrationChannel(channel, id);
        return registrationChannel == null ? null : registrationChannel.getError();
    }

    /** The SDK account its SIP channel registers; null before registration has started or for other types. */
    public SipAccount getSdkSipAccount() { return (SipAccount) getSdkAccount(ERegistrationChannel.Sip); }

    /** The SDK account its XMPP channel connects; null before registration has started or for other types. */
    public XmppAccount getSdkXmppAccount() { return (XmppAccount) getSdkAccount(ERegistrationChannel.Xmpp); }

    private Object getSdkAccount(ERegistrationChannel channel) {
        AbstractRegistrationChannel registrationChannel = getRegistrationChannel(channel, 0);
        return registrationChannel == null ? null : registrationChannel.getData().get(ERegistrationChannelData.SdkAccount);
    }

    private AbstractRegistrationChannel getRegistrationChannel(ERegistrationChannel channel, int id) {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager == null ? null : manager.getChannel(new AbstractRegistrationManager.RegistrationChannelId(channel, id));
    }

    @Override
    public String toString() { return "Account(" + mId + ", " + mIdentifier + ")"; }
}
