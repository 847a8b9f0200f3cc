package com.lanvino.common.controller.phone;

import android.content.Context;
import android.text.TextUtils;

import com.counterpath.sdk.pb.Conversation;
import com.lanvino.common.R;
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.db.calllogtable.CallType;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone: places calls, and keeps the rules over all calls: at most MaxCallsAllowed calls; one call talks at a
 * time (the others are held) unless the calls are merged into a conference; the microphone's mute holds for every
 * call until the last call ends. It works once the SIP stack is there (onStackManagerInitialized). Its calls API is
 * published when it is ready (onReadyCtrl). Observers hear of calls on the SDK's thread.
 */
public class PhoneController {
    private static final String TAG = "PhoneController";

    private final Context mContext;
    private final Settings mSettings;
    private final IAccounts mAccounts;
    private final CallsApiImpl mCallsApi;
    private final SyncObservableDelegate<IPhoneCtrlObserver> mObservers = new SyncObservableDelegate<>();
    private final Set<Integer> mConnectedCalls = new HashSet<>();
    private volatile CallManager mCallManager;
    private volatile SoundManager mSoundManager;
    private volatile boolean mMicrophoneMuted;
    private volatile BriaError mLastError;

    private final ICallManagerObserver mCallManagerObserver = new ICallManagerObserver() {
        @Override
        public void onCallListChanged(int callId, ECallListChangeType type) {
            CallData call = mCallManager.getCall(callId);
            if (call == null) return;
            boolean connected = false;
            if (type == ECallListChangeType.Removed) {
                onCallRemoved(call);
            } else if (call.callState == ECallStates.STATE_CONFIRMED && mConnectedCalls.add(callId)) {
                connected = true;
                if (mMicrophoneMuted) mCallManager.setMuted(callId, true);
            }
            BriaGraph.INSTANCE.getTrackCallHandover().onCallStateChange(call);
            mCallsApi.onCallListChanged(call, type);
            final int count = getCallCount();
            if (connected) mObservers.notifyObservers(o -> o.onCallConnected(count));
            if (type == ECallListChangeType.Removed) mObservers.notifyObservers(o -> o.onCallEnded(count));
        }

        @Override
        public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics conversationStatistics) {}

        @Override
        public void onMediaStatusUpdated(int callId, EMediaType type) {}
    };

    public PhoneController(Context context, Settings settings, IAccounts accounts, VideoController videoController) {
        mContext = context;
        mSettings = settings;
        mAccounts = accounts;
        mCallsApi = new CallsApiImpl(this, videoController);
    }

    public CallsApiImpl getCallsApi() { return mCallsApi; }

    public IObservable<IPhoneCtrlObserver> getObservable() { return mObservers; }

    /** Ready: the calls API is published. */
    public void onReadyCtrl() {
        CallsApiExistenceNotifier.INSTANCE.notifyNewValue(mCallsApi);
    }

    public void onStackManagerInitialized(SipStackManager stackManager) {
        mSoundManager = stackManager.getSoundManager();
        mCallManager = stackManager.getCallManager();
        mCallManager.attachWeakObserver(mCallManagerObserver);
    }

    /** The calls, oldest first; one that just ended may still be listed, disconnected. */
    public List<CallData> getCallListCopy() {
        CallManager callManager = mCallManager;
        return callManager == null ? new ArrayList<>() : new ArrayList<>(callManager.getCalls());
    }

    public CallData getCall(int callId) {
        CallManager callManager = mCallManager;
        return callManager == null ? null : callManager.getCall(callId);
    }

    /** The calls that have not ended. */
    public int getCallCount() { return liveCalls().size(); }

    /** The newest outgoing or connected call not held here; else the newest held one. Never a ringing incoming call. */
    public CallData getActiveCall() {
        CallData held = null;
        List<CallData> calls = liveCalls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            CallData call = calls.get(i);
            if (call.callState == ECallStates.STATE_INCOMING) continue;
            if (!call.onHold) return call;
            if (held == null) held = call;
        }
        return held;
    }

    /** The oldest ringing incoming call. */
    public CallData getIncomingCall() {
        for (CallData call : liveCalls()) {
            if (call.callState == ECallStates.STATE_INCOMING) return call;
        }
        return null;
    }

    /** Calls are merged into a conference. */
    public boolean isConferenceCall() {
        for (CallData call : liveCalls()) {
            if (call.inConference) return true;
        }
        return false;
    }

    /** A call's recording may be turned off: nothing here forces recording on. */
    public boolean isTurnOffRecordingPossible() { return true; }

    /** Why the last call could not be placed. */
    public BriaError getLastError() { return mLastError; }

    public boolean call(String address, Account account, String displayName, String source) {
        return call(address, account, displayName, CallData.ECallType.Generic, false, source);
    }

    public boolean call(String address, Account account, String displayName, CallData.ECallType type, String source) {
        return call(address, account, displayName, type, false, source);
    }

    /**
     * Calls [address] from [account] (or the primary account); [vccsCall] for a conference bridge. False, with
     * getLastError() telling why, when the address is empty, no registered account can place it, the stack is not
     * there yet or the calls are at their maximum. A connected call that is not held is held first.
     */
    public boolean call(String address, Account account, String displayName, CallData.ECallType type, boolean vccsCall, String source) {
        return placeCall(address, account, displayName, vccsCall, false, source);
    }

    public boolean callVideo(String address, Account account, String displayName, String source) {
        return placeCall(address, account, displayName, false, true, source);
    }

    public boolean callVideo(String address, Account account, boolean vccsCall, String source) {
        return placeCall(address, account, "", vccsCall, true, source);
    }

    private boolean placeCall(String address, Account account, String displayName, boolean vccsCall, boolean video, String source) {
        Log.d(TAG, "call " + address + " from " + source + (video ? " (video)" : ""));
        CallManager callManager = mCallManager;
        Account from = account != null ? account : mAccounts.getPrimaryAccount();
        CallData call = null;
        if (TextUtils.isEmpty(address)) {
            mLastError = new BriaError(mContext.getString(R.string.tInvalidPhoneNumber));
        } else if (callManager == null || from == null || !from.isReadyToPlaceCall()) {
            mLastError = new BriaError(mContext.getString(R.string.tCallNoAccount));
        } else if (getCallCount() >= mSettings.getInt(ESetting.MaxCallsAllowed)) {
            mLastError = new BriaError(mContext.getString(R.string.msgTooManyCalls));
        } else {
            holdTalkingCalls();
            call = callManager.placeCall(from, address, displayName, vccsCall, video);
            if (call == null) mLastError = new BriaError(mContext.getString(R.string.tCallNoAccount));
        }
        return call != null;
    }

    /** Answers the ringing call; a connected call that is not held is held first. */
    public void answer(int callId) {
        CallManager callManager = mCallManager;
        if (callManager == null) return;
        holdTalkingCalls();
        callManager.answer(callId);
    }

    /** Ends the call; a ringing incoming call is declined. */
    public void hangup(int callId) {
        CallData call = getCall(callId);
        if (call == null) return;
        if (call.callState == ECallStates.STATE_INCOMING) mCallManager.reject(callId);
        else mCallManager.end(callId);
    }

    /** The incoming call was declined (e.g. from its notification). */
    public void incomingVoipCallDeclined(int callId) {
        CallManager callManager = mCallManager;
        if (callManager != null) callManager.reject(callId);
    }

    public void hold(int callId, boolean hold) {
        CallManager callManager = mCallManager;
        if (callManager != null) callManager.hold(callId, hold);
    }

    /** Holds the active call and resumes the newest held other one; needs two connected calls or more. */
    public void swap() {
        CallData active = getActiveCall();
        if (active == null || active.callState != ECallStates.STATE_CONFIRMED) return;
        List<CallData> calls = liveCalls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            CallData other = calls.get(i);
            if (other != active && other.callState == ECallStates.STATE_CONFIRMED && other.onHold) {
                mCallManager.hold(active.callId, true);
                mCallManager.hold(other.callId, false);
                return;
            }
        }
    }

    /** Resumes all connected calls and merges them into one conference; needs two connected calls or more. */
    public void merge() {
        List<Integer> ids = new ArrayList<>();
        for (CallData call : liveCalls()) {
            if (call.callState == ECallStates.STATE_CONFIRMED) ids.add(call.callId);
        }
        if (ids.size() < 2) return;
        mCallManager.setInConference(ids, true);
        for (int id : ids) mCallManager.hold(id, false);
    }

    public boolean isMicrophoneMuted() { return mMicrophoneMuted; }

    public void setMicrophoneMute(boolean mute) { setMicrophoneMute(mute, true); }

    /** Mutes or unmutes the microphone for every connected call; [notifyObservers] false keeps it from the observers. */
    public void setMicrophoneMute(boolean mute, boolean notifyObservers) {
        mMicrophoneMuted = mute;
        CallManager callManager = mCallManager;
        if (callManager != null) {
            for (CallData call : liveCalls()) {
                if (call.callState == ECallStates.STATE_CONFIRMED) callManager.setMuted(call.callId, mute);
            }
        }
        if (notifyObservers) mObservers.notifyObservers(IPhoneCtrlObserver::onMicrophoneMuteChanged);
    }

    public EPhoneAudioOutput getPhoneAudioOutput() {
        SoundManager soundManager = mSoundManager;
        return soundManager == null ? EPhoneAudioOutput.eEarpiece : soundManager.getAudioOutput();
    }

    /** The outputs call audio can go out of now. */
    public List<EPhoneAudioOutput> getAvailableOutputDevices() {
        SoundManager soundManager = mSoundManager;
        return soundManager == null ? new ArrayList<>() : soundManager.getAvailableOutputs();
    }

    /** Whether what the other side says is silenced. */
    public boolean isSpeakerMuted() {
        SoundManager soundManager = mSoundManager;
        return soundManager != null && soundManager.isSpeakerMuted();
    }

    public void setPhoneAudioOutput(EPhoneAudioOutput output) {
        SoundManager soundManager = mSoundManager;
        if (soundManager == null || soundManager.getAudioOutput() == output) return;
        soundManager.setAudioOutput(output);
        mCallsApi.onOutputChanged(soundManager.getAudioOutput());
    }

    private List<CallData> liveCalls() {
        List<CallData> calls = getCallListCopy();
        calls.removeIf(call -> call.callState == ECallStates.STATE_DISCONNECTED);
        return calls;
    }

    /** Writes the ended call to the call log: missed (and unread), a conference bridge, incoming or outgoing. */
    private void logCall(CallData call) {
        CallLogEntity entry = new CallLogEntity();
        entry.setProvisioningUser(mSettings.getOwner());
        entry.setNumber(SipAddressUtils.removeDomain(call.remoteUserWithDomain));
        entry.setRemoteDomain(call.remoteUserWithDomain.contains("@") ? call.remoteUserWithDomain.substring(call.remoteUserWithDomain.indexOf('@') + 1) : "");
        entry.setRemoteDisplayName(call.remoteDisplayName);
        entry.setAccountDomain(call.account == null ? "" : call.account.getUserAtDomain());
        entry.setCallType(call.isMissed() ? CallType.MISSED : call.isVccsCall() ? CallType.CONFERENCE : call.isIncoming() ? CallType.INCOMING : CallType.OUTGOING);
        entry.setDate(call.startTime);
        entry.setDurationSeconds(call.connectTime == 0 ? 0 : (int) ((System.currentTimeMillis() - call.connectTime) / 1000));
        entry.setUnread(call.isMissed());
        BriaGraph.INSTANCE.getCallLogRepo().put(entry).subscribe(id -> {}, e -> Log.fail(TAG, e));
    }

    /** Holds the connected calls that are not held, so that a new one talks alone. */
    private void holdTalkingCalls() {
        for (CallData call : liveCalls()) {
            if (call.callState == ECallStates.STATE_CONFIRMED && !call.onHold) mCallManager.hold(call.callId, true);
        }
    }

    /** The call goes to the call log; a conference of one is no conference; the microphone's mute ends with the last call. */
    private void onCallRemoved(CallData call) {
        logCall(call);
        mConnectedCalls.remove(call.callId);
        if (call.inConference) {
            List<Integer> members = new ArrayList<>();
            for (CallData other : liveCalls()) {
                if (other.inConference) members.add(other.callId);
            }
            if (members.size() < 2) mCallManager.setInConference(members, false);
        }
        if (getCallCount() == 0 && mMicrophoneMuted) setMicrophoneMute(false);
    }
}
