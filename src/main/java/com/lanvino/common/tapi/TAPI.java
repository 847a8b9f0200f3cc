/*
 * Relays telephony call-state changes to attached observers. The constructor schedules a task on a
 * thread with a looper. That task builds a PhoneStateListener and registers it for call-state
 * events only if the phone-state permission check passes. Each event goes through
 * fireOnCallStateChanged to the observer delegate. Observers are also kept in a weak set, used
 * only to notice when the last one detaches, at which point telephony listening stops.
 */
package com.lanvino.common.tapi;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanvino.common.permission.PermissionChecker;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class TAPI implements IObservable<ITAPIObserver>
{
    private PhoneStateListener mPhoneStateListener;
	private SyncObservableDelegate<ITAPIObserver> m_observableAdapter = new SyncObservableDelegate<>();
    private final TelephonyManager _mTelephonyManager;
    /**
     * Weak-keyed set mirroring the attached observers, so one that is garbage collected without
     * detaching drops out; WeakHashMap is not synchronized, so every access locks on the set.
     */
    private final Set<ITAPIObserver> m_attached = Collections.newSetFromMap(new WeakHashMap<>());

    public TAPI(PermissionChecker permissionChecker , TelephonyManager aTelephonyManager){
        _mTelephonyManager = aTelephonyManager;
        // The listener is built inside the scheduled task, so mPhoneStateListener stays null until
        // that task runs; a PhoneStateListener delivers callbacks on the looper of the thread that
        // created it.
        ThreadExecutors.scheduleOnThreadWithLooper(() -> {
                    mPhoneStateListener = new PhoneStateListener() {
                        @Override
                        public void onCallStateChanged(int state, String incomingNumber)
                        {
                            super.onCallStateChanged(state, incomingNumber);
                            fireOnCallStateChanged(state);
                        }
                        
                    };
                    // Without the phone-state permission the listener is created but never
                    // registered, so no call-state events arrive.
                    if (permissionChecker.getReadPhoneState()) {
                        _mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                });
	}

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always throws, so instances cannot be cloned.
        throw new CloneNotSupportedException();
    }

    @Override
    public void attachWeakObserver(ITAPIObserver obs)
    {
        m_observableAdapter.attachWeakObserver(obs);
        synchronized (m_attached) {
            m_attached.add(obs);
        }
    }

    @Override
    public void detachObserver(ITAPIObserver obs)
    {
        m_observableAdapter.detachObserver(obs);
        boolean none;
        synchronized (m_attached) {
            m_attached.remove(obs);
            none = m_attached.isEmpty();
        }
        // The telephony listener is stopped once the last attached observer detaches; nothing in
        // this class registers it again. The null check covers a detach before the scheduled
        // construction has run.
        if(none && mPhoneStateListener!=null){
            _mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void notifyObserver(INotificationAction<ITAPIObserver> action)
    {
        m_observableAdapter.notifyObservers(action);
    }

    /**
     * Public, so callers can also push a state directly; the value from the listener is passed
     * unchanged to each observer the delegate holds.
     */
    public void fireOnCallStateChanged(final int state)
    {
        notifyObserver(new INotificationAction<ITAPIObserver>() {
            @Override
            public void execute(ITAPIObserver obs) {
                obs.onCallStateChanged(state);
            }
        });
    }
}
