package com.lanvino.common.controller.accounts.core.registration;

import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Registers one account through its channels and tells the observer of every channel change and of the account's
 * state, which follows from the channels: a failed channel fails the account; else it is Registered when all
 * channels are, Registering or Unregistering while any channel is, and Unregistered otherwise (also with no channel).
 * (Java, as Kotlin callers read both channelId.channel and channelId.getChannel().)
 */
public abstract class AbstractRegistrationManager {

    public static final class RegistrationChannelId {
        private final ERegistrationChannel mChannel;
        private final int mId;

        public RegistrationChannelId(ERegistrationChannel channel, int id) {
            mChannel = channel;
            mId = id;
        }

        public ERegistrationChannel getChannel() { return mChannel; }

        public int getId() { return mId; }

        @Override
        public boolean equals(Object o) {
            return o instanceof RegistrationChannelId && ((RegistrationChannelId) o).mChannel == mChannel && ((RegistrationChannelId) o).mId == mId;
        }

        @Override
        public int hashCode() { return Objects.hash(mChannel, mId); }

        @Override
        public String toString() { return mChannel + "[" + mId + "]"; }
    }

    protected final IRegistrationManagerObserver mObserver;
    private final Map<RegistrationChannelId, AbstractRegistrationChannel> mChannels = new LinkedHashMap<>();
    private volatile ERegistrationState mState = ERegistrationState.Unregistered;

    protected AbstractRegistrationManager(IRegistrationManagerObserver observer) {
        mObserver = observer;
    }

    public ERegistrationState getState() { return mState; }

    public synchronized List<RegistrationChannelId> getChannelIds() { return new ArrayList<>(mChannels.keySet()); }

    public synchronized AbstractRegistrationChannel getChannel(RegistrationChannelId id) { return mChannels.get(id); }

    protected synchronized void addChannel(RegistrationChannelId id, AbstractRegistrationChannel channel) { mChannels.put(id, channel); }

    private synchronized List<AbstractRegistrationChannel> allChannels() { return new ArrayList<>(mChannels.values()); }

    public void register() {
        for (AbstractRegistrationChannel channel : allChannels()) channel.register();
    }

    public void unregister() {
        for (AbstractRegistrationChannel channel : allChannels()) channel.unregister();
    }

    /** Unregisters and drops every channel. */
    public void destroy() {
        List<AbstractRegistrationChannel> all = allChannels();
        synchronized (this) { mChannels.clear(); }
        for (AbstractRegistrationChannel channel : all) channel.destroy();
    }

    /** Called by the channels on each change of their state. */
    protected void onChannelStateChanged(AbstractRegistrationChannel channel) {
        RegistrationChannelId id = new RegistrationChannelId(channel.getChannel(), 0);
        synchronized (this) {
            for (Map.Entry<RegistrationChannelId, AbstractRegistrationChannel> entry : mChannels.entrySet()) {
                if (entry.getValue() == channel) id = entry.getKey();
            }
        }
        List<ERegistrationState> states = new ArrayList<>();
        for (AbstractRegistrationChannel c : allChannels()) states.add(c.getState().getState());
        ERegistrationState state;
        if (states.contains(ERegistrationState.RegistrationFailed)) state = ERegistrationState.RegistrationFailed;
        else if (!states.isEmpty() && states.stream().allMatch(s -> s == ERegistrationState.Registered)) state = ERegistrationState.Registered;
        else if (states.contains(ERegistrationState.Registering)) state = ERegistrationState.Registering;
        else if (states.contains(ERegistrationState.Unregistering)) state = ERegistrationState.Unregistering;
        else state = ERegistrationState.Unregistered;
        boolean changed = state != mState;
        mState = state;
        // The account's state is current when its channel's change is told: channel observers read it.
        mObserver.onChannelStateChanged(id, channel.getState());
        if (changed) mObserver.onStateChanged(state);
    }
}
