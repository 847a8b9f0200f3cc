/*
 * Coordinates push-to-talk sessions by keeping one current session value. That value moves through
 * None, Tentative and Ongoing in response to dialog requests, button presses and SDK callbacks,
 * and each step drives the SDK handle. Every change goes through the private pttSession property,
 * which feeds a BehaviorSubject and a shared flow. The reactive chains built in init follow that
 * subject to close idle dialogs, mute the microphone between talk spurts, mute incoming audio when
 * the user asked for it, and route audio output. Public entry points and most subscribers move
 * onto singleThreadExecutor before they read or write the session, so state checks and SDK calls
 * run one after another. Incoming and outgoing sessions are written to the PTT call log, and
 * native or SIP two-way calls cause sessions to be refused or ended.
 */
package com.lanvino.common.pushtotalk

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.calllog.repository.PttCallLogRepo
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.kotlin.catch
import com.lanvino.common.kotlin.MutableSharedFlowWithInitialValue
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SoundManager
import com.lanvino.common.util.dumpToString
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.rx.IntSettingStateFlow
import com.counterpath.sdk.CpPushToTalk
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents

import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.Direction

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asObservable

/**
 * All collaborators are injected, and init subscribes to several of them straight away, so destroy
 * must be called to release the subscriptions, the listeners and the broadcast receiver.
 */
class PttConversations constructor(
		private val application: Application,
		private val scope: CoroutineScope,
		private val getString: (id: Int) -> String,
		private val pushToTalk: PushToTalk,
		private val sipStackManagerObservable: Observable<SipStackManager>,
		private val pttService: PttService,
		private val settings: Settings,
		private val permissionChecker: PermissionChecker,
		private val singleThreadExecutor: Executor,
		private val toaster: Toaster,
		private val phoneController: PhoneController,
		private val callsApiFlowable: Flowable<CallsApiImpl>,
		private val accounts: IAccounts,
		private val pttCallLog: PttCallLogRepo,
		private val systemServices: SystemServices,
		private val pttChannels: PttChannels,
		private val pttMute: PttMute,
		private val pttAudioDevice: PttAudioDevice,
		private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable,
		private val xmppBuddies: XmppBuddies,
		private val notificationPtt: NotificationPtt
) {
	/**
	 * Holds the latest CallsApiImpl so that destroy can remove callsApiListener from it.
	 */
	private var callsApi: CallsApiImpl? = null
	/**
	 * Any new SIP call ends the current PTT session. The work is posted to singleThreadExecutor
	 * like every other session change.
	 */
	private val callsApiListener: CallsApiAdapter = object : CallsApiAdapter() {
		override fun onNewCall(newCall: CallInfo, first: Boolean) {
			Log.d(TAG, "New sip call with id: ${newCall.callId}, any active PTT session will be ended.")
			singleThreadExecutor.execute { terminateSession() }
		}
	}
	/**
	 * Assigned only after sipStackManagerObservable emits and a looper thread runs the setup. This
	 * is why destroy checks isInitialized before it unregisters the listener.
	 */
	private lateinit var phoneStateListener: PhoneStateListener
	private val compositeDisposable = CompositeDisposable()
	/**
	 * Source of truth for the current session. It always holds a value, starting at None, so
	 * blockingFirst in the pttSession getter returns at once. toSerialized lets SDK callbacks,
	 * timer threads and the executor emit without overlapping.
	 */
	private val pttSessionSubject: Subject<PttSession> = BehaviorSubject.createDefault<PttSession>(PttSession.None).toSerialized()
	/**
	 * Coroutine-facing mirror of pttSessionSubject, exposed through sessionStateFlow and fed by
	 * the pttSession setter.
	 */
	private val sessionMutableStateFlow: MutableSharedFlow<PttSession> = MutableSharedFlowWithInitialValue(scope, PttSession.None)
	private val showCallHeadsObservers = SyncObservableDelegate<IShowCallHead>()
	private val closeDialogObservers = SyncObservableDelegate<ICloseDialog>()
	/**
	 * Entities pushed here are written to the repository by the chain in init, one at a time on
	 * singleThreadExecutor.
	 */
	private val saveCallLog: PublishSubject<PttCallLogEntity> = PublishSubject.create()
	/**
	 * Set from the SIP stack manager. While it is still null, tones and speaker muting are
	 * skipped.
	 */
	private var soundManager: SoundManager? = null
	/**
	 * Non-null exactly while the hard button receiver is registered.
	 * registerUnregisterHardButtonReceiver and destroy keep the field and the registration in
	 * step.
	 */
	private var hardButtonBroadcastReceiver: HardButtonBroadcastReceiver? = null

	enum class SessionError constructor(val sdkValue: Int) {
		SetupTimeout(1),
		ConnectionTimeout(2),
		CallOverride(3),
		ChannelOverride(4),
		OfferResponseTimeout(5);

		companion object {
			/**
			 * A code with no match, for example 9, is logged as a bug and reported as CallOverride
			 * instead of throwing.
			 */
			fun fromSdkValue(sdkValue: Int) = values().firstOrNull { it.sdkValue == sdkValue } ?: CallOverride.also {
				Log.bug("SessionError", "Unknown value: $sdkValue")
			}
		}
	}

	/**
	 * None means nothing is open. Tentative means a dialog targets a channel or peer but no SDK
	 * session exists. Ongoing means an SDK handle is live.
	 */
	sealed class PttSession {
		override fun toString(): String {
			return javaClass.simpleName
		}

		object None : PttSession()

		/**
		 * Channel and OneToOne are data classes, so two kinds compare equal when their fields are
		 * equal. The open-dialog and incoming-call code relies on this to recognise the same
		 * target.
		 */
		sealed class Some(val sessionKind: SessionKind) : PttSession() {
			sealed class SessionKind {
				/**
				 * Text shown to the user, for example in the "already talking in" toast. It is the
				 * channel id for a channel, or the peer's resolved display name for one-to-one.
				 */
				abstract val userFriendlyString: String

				data class Channel(val channelId: String) : SessionKind() {
					override val userFriendlyString: String
						get() = channelId
				}

				data class OneToOne(val identity: PttIdentity) : SessionKind() {
					override val userFriendlyString: String
						get() = identity.resolvedNameForDisplay
				}
			}

			/**
			 * A target chosen while no SDK session is live. An Ongoing session that returns to
			 * Idle without being flagged for ending also becomes one of these.
			 */
			class Tentative constructor(sessionKind: SessionKind) : Some(sessionKind)

			/**
			 * state, connectedCalls and totalCalls are changed in place by the state-change
			 * handlers, and the session is then republished.
			 */
			class Ongoing constructor(
					sessionKind: SessionKind,
					val direction: Direction,
					val sdk: CpPushToTalk,
					var state: State,
					var connectedCalls: Int,
					var totalCalls: Int
			) : Some(sessionKind) {
				/**
				 * One-way flag set by terminateSession. When the SDK next reports Idle, the
				 * handlers turn the session into None instead of Tentative.
				 */
				private var aborted = false

				fun flagSessionForEnding() {
					aborted = true
				}

				val shouldEnd
					get() = aborted

				/**
				 * Adds state, direction and SDK handle to the log text, for example "..., Talking,
				 * Outgoing, h:5".
				 */
				override fun toString(): String {
					return """${super.toString()}, ${state}, ${direction}, h:${sdk.handle()}"""
				}

				sealed class Direction {
					object Outgoing : Direction() {
						override fun toString(): String {
							return javaClass.simpleName
						}
					}

					/**
					 * Carries the caller's identity, which is needed for channel sessions because
					 * the channel kind itself names no person.
					 */
					data class Incoming(val identity: PttIdentity) : Direction()
				}

				enum class State constructor(private val sdkValue: Int) {
					Idle(0),
					Initiated(1),
					Active(2),
					Talking(3),
					Ending(4);

					companion object {
						/**
						 * Example: 3 maps to Talking. A number that is not in the table is logged
						 * and treated as Idle.
						 */
						fun fromSdk(sdkValue: Int) = values().firstOrNull{ it.sdkValue == sdkValue } ?: Idle.also {
							Log.bug(TAG, "Unknown value: $sdkValue")
						}
					}
				}
			}

			override fun toString(): String {
				return """${super.toString()} $sessionKind"""
			}
		}

		/**
		 * For a OneToOne kind this returns the peer. For a channel it returns the caller only
		 * while an incoming session is ongoing. None, Tentative channels and outgoing channel
		 * sessions give null.
		 */
		val remoteIdentity: PttIdentity?
			get() {
				var identity: PttIdentity? = null
				if (this != None) {
					val some = this as Some
					val sessionKind = some.sessionKind
					if (sessionKind is Some.SessionKind.OneToOne) {
						identity = sessionKind.identity
					} else if (sessionKind is Some.SessionKind.Channel) {
						if (this is Some.Ongoing) {
							val direction = this.direction
							if (direction is Direction.Incoming) {
								identity = direction.identity
							}
						}
					}
				}
				return identity
			}

		/**
		 * True only for an outgoing session in Talking. Used to refuse switching targets while the
		 * user is transmitting.
		 */
		fun isLocalUserTalking(): Boolean {
			if (this is Some.Ongoing) {
				if (this.direction is Direction.Outgoing && this.state == State.Talking) {
					return true
				}
			}
			return false
		}

		/**
		 * True while either party of an ongoing session is talking.
		 */
		fun isPttSessionActive(): Boolean {
			// Idle, Initiated, Active and Ending all return false, whatever the direction.
			if (this is Some.Ongoing) {
				/**
				 * Outgoing call is active
				 */
				if (this.direction is Direction.Outgoing && this.state == State.Talking) {
					return true
				}
				/**
				 * Incoming call is active
				 */
				if (this.direction is Direction.Incoming && this.state == State.Talking) {
					return true
				}
			}
			return false
		}
	}

	interface IShowCallHead {
		fun showCallHeadRequested()
	}

	interface ICloseDialog {
		fun closeDialogRequested()
	}

	/**
	 * Listeners receive showCallHeadRequested for incoming calls and for hard-button sessions when
	 * call heads may be shown.
	 */
	val showCallHeadsObservable: IObservable<IShowCallHead>
		get() = showCallHeadsObservers

	/**
	 * Listeners are asked to close the PTT dialog on a timeout, on termination, after a two-way
	 * call is placed, or when the service is lost.
	 */
	val closeDialogObservable: IObservable<ICloseDialog>
		get() = closeDialogObservers

	/**
	 * Reading returns the subject's latest value. Every assignment emits again, even of the same
	 * object after its fields changed, so all the chains in init re-evaluate.
	 */
	private var pttSession: PttSession
		get() = pttSessionSubject.blockingFirst()
		private set(value) {
			pttSessionSubject.onNext(value)
			// The flow emit runs in its own coroutine so that the setter does not suspend.
			scope.launch { sessionMutableStateFlow.emit(value) }
			Log.d(TAG, "Session: $value")
		}

	val sessionObservable: Observable<PttSession>
		get() = pttSessionSubject

	val sessionStateFlow: Flow<PttSession>
		get() = sessionMutableStateFlow

	/**
	 * Registered with pttService at the end of init. Each SDK callback is logged and then handed
	 * to the matching handler.
	 */
	private val mPushToTalkHandler = object : PttService.ISessionCallbacks {
		override fun onPttSessionStateChanged(cpPushToTalk: CpPushToTalk, data: PushToTalkEvents.PttSessionStateChangedEvent) {
			Log.d(TAG, "h: ${cpPushToTalk.handle()}, "
					+ " current state ${State.fromSdk(data.currentState)}"
					+ ", previous state: ${State.fromSdk(data.previousState)}"
					+ ", connected calls: ${data.connectedCalls}, total calls: ${data.totalCalls}"
					+ ", channelId: ${data.channelId}")
			handlePttSessionStateChanged(cpPushToTalk, data)
		}

		override fun onPttIncomingCall(cpPushToTalk: CpPushToTalk, data: PushToTalkEvents.PttIncomingCallEvent) {
			Log.d(TAG, dumpToString(data))
			handleIncomingCall(cpPushToTalk, data)
		}

		override fun onPttSessionError(cpPushToTalk: CpPushToTalk, data: PushToTalkEvents.PttSessionErrorEvent) {
			Log.d(TAG, "PttSessionErrorEvent")
			handleSessionError(cpPushToTalk, data)
		}
	}

	/**
	 * Non-null while a press (soft tap or hard button) is held. The outgoing state handler reads
	 * it to decide whether to start or end a talk spurt. It is written only on
	 * singleThreadExecutor.
	 */
	var userEngagementForm: UserEngagementForm? = null
		private set

	/**
	 * hardButton marks the forms that can come from physical buttons. handleHardButtonHold refuses
	 * any form where it is false.
	 */
	enum class UserEngagementForm constructor(val hardButton: Boolean) {
		SoftTap(false),
		PhoneHardButton(true),
		AinaHardButton(true)
	}

	private val sessionViewTimeoutDisposable: Disposable
	private val microphoneMuteDisposable: Disposable
	private val audioOutputDisposable: Disposable
	private val externalAudioOutputChangeDisposable: Disposable
	private val userAudioDeviceChoiceDisposable: Disposable
	private val callsApiDisposable: Disposable

	init {
		// Rebuilds the timeout chain whenever the PttSessionTimeout setting changes. switchMap
		// drops the chain that was built for the previous value.
		sessionViewTimeoutDisposable = IntSettingStateFlow(scope, settings, ESetting.PttSessionTimeout).stateFlow.asObservable()
				.switchMap {
					// Values below 1 fall back to CLOSE_TIMEOUT. A setting of 0 gives 15 s, and a
					// setting of 30 gives 30 s.
					val timeoutS: Long =
							if (settings.getInt(ESetting.PttSessionTimeout) < 1) {
								Log.d(TAG, "Timeout to close dialog is set to default ${CLOSE_TIMEOUT}s")
								CLOSE_TIMEOUT
							} else {
								Log.d(TAG, "Timeout to close dialog is set to: ${settings.getInt(ESetting.PttSessionTimeout)}")
								settings.getInt(ESetting.PttSessionTimeout).toLong()
							}
					// debounce fires only when the session has not changed for timeoutS seconds,
					// and the filter lets only a Tentative through. A dialog left open with no
					// transmission is therefore closed. Because the BehaviorSubject replays its
					// value when switchMap resubscribes, the timer also restarts after a setting
					// change.
					pttSessionSubject
							.debounce(timeoutS, TimeUnit.SECONDS, Schedulers.computation())
							.filter { it is PttSession.Some.Tentative }
				}
				.subscribe({
					Log.d(TAG, "${settings.getInt(ESetting.PttSessionTimeout)}s timeout, closing dialog.")
					pttSession = PttSession.None
					closeDialogObservers.notifyObservers { it.closeDialogRequested() }
					notificationPtt.dismissNotification()
				},
						{ Log.fail(TAG, it) }
				)
		// The microphone is muted while an outgoing session is open but not Talking, so audio only
		// goes out during a talk spurt. Example: Idle, Initiated and Active give true, Talking
		// gives false, and any non-outgoing session gives false. distinctUntilChanged limits the
		// calls to actual flips.
		microphoneMuteDisposable = pttSessionSubject
				.map {
					val outgoingTransmitInProgress = it is PttSession.Some.Ongoing
							&& it.direction is PttSession.Some.Ongoing.Direction.Outgoing
							&& it.state != PttSession.Some.Ongoing.State.Talking
					outgoingTransmitInProgress
				}
				.distinctUntilChanged()
				.observeOn(Schedulers.from(singleThreadExecutor))
				.subscribe({
					phoneController.setMicrophoneMute(it, false)
				},
						{ Log.fail(TAG, it) }
				)
		// Reapplies the resolved output on every emission of a Tentative or Ongoing session,
		// including the republishing done after SDK state changes.
		audioOutputDisposable = pttSessionSubject
				.observeOn(Schedulers.from(singleThreadExecutor))
				.subscribe({
					if (it is PttSession.Some.Ongoing || it is PttSession.Some.Tentative) {
						setAudioOutputDevice()
					}
				},
						{ Log.fail(TAG, it) }
				)
		// Reacts to audio output changes made outside of the PTT session.
		externalAudioOutputChangeDisposable = SoundManager.getAudioOutputChangeObservable()
				.debounce(150, TimeUnit.MILLISECONDS, Schedulers.computation())
				.observeOn(Schedulers.from(singleThreadExecutor))
				.subscribe({
					Log.d(TAG, "Detected change in audio output: ${phoneController.getPhoneAudioOutput()}")
					// Only an open session reasserts its device. While the session is None, an
					// external change is left alone.
					if (pttSession is PttSession.Some.Ongoing || pttSession is PttSession.Some.Tentative) {
						Log.d(TAG, "Detected change in audio output, see if we need to set different output.")
						setAudioOutputDevice()
					}
				},
						{ Log.fail(TAG, it) }
				)
		// Reacts to the user picking a different audio output.
		userAudioDeviceChoiceDisposable = pttAudioDevice
				.getDeviceSelectedByUserChanged()
				.debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
				.observeOn(Schedulers.from(singleThreadExecutor))
				.subscribe({
					// Applies the same rule to the user's own device choice, debounced by 100 ms
					// instead of 150 ms.
					if (pttSession is PttSession.Some.Ongoing || pttSession is PttSession.Some.Tentative) {
						Log.d(TAG, "Detected user change audio output choice, set to new.")
						setAudioOutputDevice()
					}
				},
						{ Log.fail(TAG, it) }
				)
		// Each emitted CallsApiImpl gets the listener, but only the latest is kept for removal in
		// destroy.
		callsApiDisposable = callsApiFlowable.subscribe({
			callsApi = it
			it.addListener(callsApiListener)
		},
				{ Log.fail(TAG, it) }
		)
		// The sound manager and the phone state listener are set up on singleThreadExecutor each
		// time a SIP stack manager is emitted.
		sipStackManagerObservable.observeOn(Schedulers.from(singleThreadExecutor)).subscribe(
				{ sipStackManager ->
					soundManager = sipStackManager.soundManager
					ThreadExecutors.scheduleOnThreadWithLooper {
						// The listener has to be created on a thread with a looper
						phoneStateListener = object : PhoneStateListener() {
							override fun onCallStateChanged(state: Int, phoneNumber: String?) {
								super.onCallStateChanged(state, phoneNumber)
								Log.d(TAG, "Native call state change: $state")
								// Only RINGING ends the session here. Off-hook and idle changes
								// are just logged, although nativeCallIsInProgress still blocks
								// new sessions in any non-idle state.
								if (state == TelephonyManager.CALL_STATE_RINGING) {
									Log.d(TAG, "New native call, ptt session will be ended.")
									terminateSession()
								}
							}
						}
						// Without READ_PHONE_STATE the listener is created but never registered.
						if (permissionChecker.readPhoneState) {
							systemServices.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
						}
					}
				},
				{ Log.fail(TAG, it) }
		).addTo(compositeDisposable)
		// From here on SDK session events reach the handlers in this class.
		pttService.setSessionCallbackListener(mPushToTalkHandler)
		registerUnregisterHardButtonReceiver()
		// Both helpers follow the service status flow and react when it becomes Disabled; see
		// their own comments.
		terminateSessionWhenServiceDoesNotExist()
		// Each entity becomes a repository insert, and the value the insert emits is logged as the
		// saved id.
		saveCallLog
				.observeOn(Schedulers.from(singleThreadExecutor))
				.flatMapSingle { pttCallLog.add(it) }
				.subscribe(
						{ Log.d(TAG, "Saving ptt call log to db with id: $it") },
						{ Log.fail(TAG, "Error occurred on call log save stream", it) }
				)
				.addTo(compositeDisposable)

		// Speaker muting depends on both the user's mute choice and the session state; the method
		// explains the combination.
		ensureAudioStreamIsMutedWhenAppropriate()
				.addTo(compositeDisposable)
	}

	/**
	 * Undoes init. It disposes the chains, clears compositeDisposable, unregisters the receiver
	 * and removes the calls and telephony listeners. It must be called once the instance is no
	 * longer used.
	 */
	fun destroy() {
		sessionViewTimeoutDisposable.dispose()
		microphoneMuteDisposable.dispose()
		audioOutputDisposable.dispose()
		externalAudioOutputChangeDisposable.dispose()
		userAudioDeviceChoiceDisposable.dispose()
		compositeDisposable.clear()
		// unregisterReceiver throws when the receiver is not registered, and catch absorbs that.
		hardButtonBroadcastReceiver?.let {
			catch { application.unregisterReceiver(it) }
		}
		hardButtonBroadcastReceiver = null
		callsApi?.removeListener(callsApiListener)
		callsApiDisposable.dispose()
		// Mirrors the registration condition in init, so the listener is only unregistered when it
		// could have been registered.
		if (permissionChecker.readPhoneState && ::phoneStateListener.isInitialized) {
			systemServices.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
		}
	}

	/**
	 * Decides whether to accept an incoming SDK session. The checks run in this order: two-way SIP
	 * call, native call, channel permission, one-to-one permission, then the current session. The
	 * first check that fails rejects the call.
	 */
	private fun handleIncomingCall(sdk: CpPushToTalk, data: PushToTalkEvents.PttIncomingCallEvent) {
		val identity: PttIdentity = PttIdentity.fromSdkIdentity(data.callerIdentity, xmppBuddies)
		val channelId = data.channelId
		// A non-empty channel id makes this a channel session. Otherwise it is a one-to-one
		// session with the caller.
		val kind = if (!channelId.isNullOrEmpty()) {
			PttSession.Some.SessionKind.Channel(channelId)
		} else {
			PttSession.Some.SessionKind.OneToOne(identity)
		}
		Log.d(TAG, "Incoming ${data.channelId}, $identity.")
		// Rejections caused by a busy phone or a conflicting session are logged as MISSED calls.
		// Rejections caused by disabled or unprovisioned features are not logged.
		if (twoWaySipCallIsInProgress) {
			Log.d(TAG, "There are sip calls, so reject ptt call")
			saveCallLog.onNext(data.mapToEntity())
			sdk.reject()
			return
		}
		if (nativeCallIsInProgress) {
			Log.d(TAG, "There is native call, so reject ptt call")
			saveCallLog.onNext(data.mapToEntity())
			sdk.reject()
			return
		}
		if (kind is PttSession.Some.SessionKind.Channel) {
			if (!pushToTalk.areChannelsEnabled) {
				Log.d(TAG, "Channels are not enabled so rejecting.")
				sdk.reject()
				return
			} else if (!pttChannels.isProvisioned(data.channelId)) {
				Log.d(TAG, "Channel ${data.channelId} not among provisioned ones so rejecting.")
				sdk.reject()
				return
			} else if (pttChannels.isDisabled(data.channelId)) {
				Log.d(TAG, "Channel ${data.channelId} is disabled so rejecting.")
				sdk.reject()
				return
			}
		}
		if (kind is PttSession.Some.SessionKind.OneToOne && !pushToTalk.isOneToOneEnabled) {
			Log.d(TAG, "One to one is not enabled so rejecting.")
			sdk.reject()
			return
		}
		// None accepts. Tentative accepts only when the dialog already targets the same kind: with
		// a dialog open on channel "a", a call on "a" is accepted and a call on "b" is rejected.
		// Any Ongoing session rejects.
		when (val s = pttSession) {
			is PttSession.None -> {
				Log.d(TAG, "Incoming ${data.channelId}, $identity.")
				acceptCall(kind, identity, sdk, data)
			}
			is PttSession.Some.Tentative -> {
				if (s.sessionKind == kind) {
					Log.d(TAG, "Same session kind, ok to accept.")
					acceptCall(kind, identity, sdk, data)
				} else {
					Log.d(TAG, "Different session kind, so rejecting. Incoming: ${data.channelId}, " +
							"$identity, current: ${s.sessionKind}")
					saveCallLog.onNext(data.mapToEntity())
					sdk.reject()
				}
			}
			is PttSession.Some.Ongoing -> {
				Log.d(TAG, "Incoming call during ongoing session. Rejecting. Incoming: ${data.channelId} " +
						", caller: $identity, current: ${s.sessionKind}")
				saveCallLog.onNext(data.mapToEntity())
				sdk.reject()
			}
		}
	}

	/**
	 * Publishes the Ongoing session before accepting, so that state-change callbacks for this
	 * handle match current.sdk. The INCOMING log entry, the tone and the UI follow.
	 */
	private fun acceptCall(
			kind: PttSession.Some.SessionKind,
			identity: PttIdentity,
			talk: CpPushToTalk,
			event: PushToTalkEvents.PttIncomingCallEvent
	) {
		pttSession = PttSession.Some.Ongoing(kind, PttSession.Some.Ongoing.Direction.Incoming(identity), talk,
				PttSession.Some.Ongoing.State.fromSdk(event.currentState), 0, 0)
		Log.d(TAG, "Accepting call.")
		talk.accept()
		// pttSession is Ongoing at this point, so mapToEntity yields an entry.
		pttSession.mapToEntity()?.let { saveCallLog.onNext(it) }
		playIncomingPttTone()
		showUiOnIncomingCall()
	}

	/**
	 * Events are applied only to the Ongoing session holding the same SDK object. Events from a
	 * handle that was ended and replaced, or events arriving while None or Tentative, are logged
	 * and dropped.
	 */
	private fun handlePttSessionStateChanged(sdk: CpPushToTalk, data: PushToTalkEvents.PttSessionStateChangedEvent) {
		when (val current = pttSession) {
			is PttSession.None,
			is PttSession.Some.Tentative -> {
				Log.d(TAG, "Not in session. Got ${sdk.handle()}")
			}
			is PttSession.Some.Ongoing -> {
				if (current.sdk == sdk) {
					when (current.direction) {
						PttSession.Some.Ongoing.Direction.Outgoing -> handleOutgoingSessionStateChange(current, data)
						is PttSession.Some.Ongoing.Direction.Incoming -> handleIncomingSessionStateChange(current, data)
					}
				} else {
					Log.d(TAG, "Different SDK object. Not the current session. Current ${current.sdk.handle()}, got ${sdk.handle()}")
				}
			}
		}
	}

	/**
	 * Typical outgoing path: start() moves Idle to Initiated. Initiated to Active plays the ready
	 * tone and, if the button is still held, starts a spurt. Active to Talking transmits.
	 * Releasing ends the spurt, and Talking to Active plays the end tone.
	 */
	private fun handleOutgoingSessionStateChange(session: PttSession.Some.Ongoing, data: PushToTalkEvents.PttSessionStateChangedEvent) {
		val previousState: State = PttSession.Some.Ongoing.State.fromSdk(data.previousState)
		// The fields are updated on the same object, and reassigning pttSession at the end
		// republishes it.
		session.state = PttSession.Some.Ongoing.State.fromSdk(data.currentState)
		session.connectedCalls = data.connectedCalls
		session.totalCalls = data.totalCalls
		val newState = when (session.state) {
			PttSession.Some.Ongoing.State.Idle -> {
				// A flagged session closes completely. Otherwise the dialog stays on a Tentative
				// for the same target, so the next press opens a new SDK session.
				if (session.shouldEnd) {
					Log.d(TAG, "Session ${session.sdk.handle()} was marked for ending.")
					PttSession.None
				} else {
					PttSession.Some.Tentative(session.sessionKind)
				}
			}
			PttSession.Some.Ongoing.State.Active -> {
				when (previousState) {
					PttSession.Some.Ongoing.State.Initiated -> playReadyTone()
					PttSession.Some.Ongoing.State.Talking -> playEndPttTone()
					PttSession.Some.Ongoing.State.Idle,
					PttSession.Some.Ongoing.State.Ending,
					PttSession.Some.Ongoing.State.Active -> Log.bug(TAG, "Unexpected transition to Active from $previousState.")
				}
				// terminateSession on a Talking session only ends the spurt. The flag makes this
				// following Active transition call end().
				if (session.shouldEnd) {
					Log.d(TAG, "Ending session as it was marked for end.")
					session.sdk.end()
				} else if (userEngagementForm != null) {
					Log.d(TAG, "Still holding, starting spurt.")
					// Each talk spurt started here adds an OUTGOING log entry.
					pttSession.mapToEntity()?.let { saveCallLog.onNext(it) }
					session.sdk.startTalkSpurt()
				}
				session
			}
			PttSession.Some.Ongoing.State.Initiated,
			PttSession.Some.Ongoing.State.Ending -> {
				Log.d(TAG, "Transitioned to ${session.state}.")
				session
			}
			// If the button was released while the SDK was still reaching Talking, the spurt is
			// ended straight away.
			PttSession.Some.Ongoing.State.Talking -> {
				if (userEngagementForm != null) {
					Log.d(TAG, "Transitioned to Talking, button still held, we are fine.")
					session
				} else {
					Log.d(TAG, "Button not held, ending spurt.")
					session.sdk.endTalkSpurt()
					session
				}
			}
		}
		pttSession = newState
	}

	/**
	 * Incoming sessions stay as they are, except that Ending plays the end tone and Idle closes
	 * the session.
	 */
	private fun handleIncomingSessionStateChange(session: PttSession.Some.Ongoing, data: PushToTalkEvents.PttSessionStateChangedEvent) {
		val oldState: State = PttSession.Some.Ongoing.State.fromSdk(data.previousState)
		session.state = PttSession.Some.Ongoing.State.fromSdk(data.currentState)
		session.connectedCalls = data.connectedCalls
		session.totalCalls = data.totalCalls
		val newState = when (session.state) {
			PttSession.Some.Ongoing.State.Active,
			PttSession.Some.Ongoing.State.Initiated,
			PttSession.Some.Ongoing.State.Talking -> session
			PttSession.Some.Ongoing.State.Ending -> {
				playEndPttTone()
				session
			}
			PttSession.Some.Ongoing.State.Idle -> {
				// The expected path is Ending to Idle. After any other previous state the session
				// still falls back to Tentative, with a bug log.
				when (oldState) {
					PttSession.Some.Ongoing.State.Ending -> {
						if (session.shouldEnd) {
							Log.d(TAG, "Session: ${session.sdk.handle()} was marked for ending.")
							PttSession.None
						} else {
							PttSession.Some.Tentative(session.sessionKind)
						}
					}
					PttSession.Some.Ongoing.State.Active,
					PttSession.Some.Ongoing.State.Idle,
					PttSession.Some.Ongoing.State.Initiated,
					PttSession.Some.Ongoing.State.Talking -> {
						Log.bug(TAG, "Unexpected previous state: $oldState")
						PttSession.Some.Tentative(session.sessionKind)
					}
				}
			}
		}
		pttSession = newState
	}

	/**
	 * Plays the error tone and logs the error. pttSession is not changed here.
	 */
	private fun handleSessionError(sdk: CpPushToTalk, data: PushToTalkEvents.PttSessionErrorEvent) {
		val e: SessionError = SessionError.fromSdkValue(data.errorCode)
		Log.w(TAG, "Session: ${sdk.handle()} error: $e")
		playErrorTone()
		when (val current = pttSession) {
			PttSession.None,
			is PttSession.Some.Tentative -> Log.bug(TAG, "Unexpected, in state $current.")
			is PttSession.Some.Ongoing -> {
				Log.e(TAG, "Session error: ${sdk.handle()} ${data.errorCode}")
			}
		}
	}

	/**
	 * Looks the channel up by name. An unknown name only produces a toast.
	 */
	fun openDialogForChannelId(channelId: String) {
		val channel = pttChannels.allChannels.firstOrNull { it.name == channelId }
		if (channel == null) {
			toaster.toastLongWhenInForeground(getString(R.string.tPttUnknownChannel))
			Log.d(TAG, "Unknown channel: $channelId")
		} else {
			openDialogForChannel(channel)
		}
	}

	/**
	 * On singleThreadExecutor the checks run in this order: channels enabled, channel enabled,
	 * network, native call, SIP call. The first failure shows a toast and stops.
	 */
	fun openDialogForChannel(channel: PttChannel) {
		Log.d(TAG, "Got request to open dialog for channel: $channel. Current session: $pttSession")
		singleThreadExecutor.execute {
			if (!pushToTalk.areChannelsEnabled) {
				Log.w(TAG, "Channels are not enabled. Aborting.")
				toaster.toastLongWhenInForeground(getString(R.string.tPttChannelsAreNotEnabled))
				return@execute
			}
			if (!channel.enabled) {
				Log.d(TAG, "Tapped on disabled channel.")
				toaster.toastLongWhenInForeground(getString(R.string.tPttChannelIsDisabled))
				return@execute
			}
			val networkConnectionTypeSupportsPtt = pushToTalk.getNetworkConnectionTypeSupportsPtt()
			if (networkConnectionTypeSupportsPtt is PushToTalk.NetworkConnectionSupportsPtt.No) {
				Log.w(TAG, "No connection. Aborting.")
				toaster.toastLongWhenInForeground(getString(networkConnectionTypeSupportsPtt.messageId))
				return@execute
			}
			if (nativeCallIsInProgress) {
				Log.w(TAG, "Native call in progress. Aborting.")
				toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
				return@execute
			}
			if (twoWaySipCallIsInProgress) {
				Log.w(TAG, "Two way SIP call in progress. Aborting.")
				toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
				return@execute
			}
			// None or Tentative is replaced by a Tentative on this channel, discarding any other
			// tentative target. An Ongoing session on the same channel is kept, and the activity
			// is shown again. An Ongoing session on another target is refused while the local user
			// is talking; otherwise its SDK session is ended and replaced, and later events from
			// that handle no longer match.
			when (val current = pttSession) {
				PttSession.None,
				is PttSession.Some.Tentative -> {
					pttSession = PttSession.Some.Tentative(PttSession.Some.SessionKind.Channel(channel.name))
					showActivity()
				}
				is PttSession.Some.Ongoing -> {
					val target = PttSession.Some.SessionKind.Channel(channel.name)
					if (current.sessionKind != target) {
						if (current.isLocalUserTalking()) {
							Log.w(TAG, "Got request to open $channel, however already talking in $current")
							toaster.toastLongWhenInBackgroundOrForeground(
									String.format(getString(R.string.tPttAlreadyTalkingIn1), current.sessionKind.userFriendlyString)
							)
							return@execute
						}
						Log.d(TAG, "End current session.")
						current.sdk.end()
						pttSession = PttSession.Some.Tentative(target)
					}
					showActivity()
				}
			}
		}
	}

	/**
	 * Same flow as openDialogForChannel, but for a one-to-one peer: the network check comes first
	 * and there are no channel checks.
	 */
	fun openDialogForOneToOne(identity: PttIdentity) {
		Log.d(TAG, "Got request to open dialog for: $identity. Current session: $pttSession")
		singleThreadExecutor.execute {
			var target = identity
			val networkConnectionTypeSupportsPtt: PushToTalk.NetworkConnectionSupportsPtt = pushToTalk.getNetworkConnectionTypeSupportsPtt()
			if (networkConnectionTypeSupportsPtt is PushToTalk.NetworkConnectionSupportsPtt.No) {
				Log.w(TAG, "No connection. Aborting.")
				toaster.toastLongWhenInForeground(getString(networkConnectionTypeSupportsPtt.messageId))
				return@execute
			}
			if (!pushToTalk.isOneToOneEnabled) {
				Log.w(TAG, "One to one is not enabled. Aborting.")
				toaster.toastLongWhenInForeground(getString(R.string.tPttOneToOneIsNotEnabled))
				return@execute
			}
			if (nativeCallIsInProgress) {
				Log.w(TAG, "Native call in progress. Aborting.")
				toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
				return@execute
			}
			if (twoWaySipCallIsInProgress) {
				Log.w(TAG, "Two way SIP call in progress. Aborting.")
				toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
				return@execute
			}
			// A SIP username without a domain gets the domain of the first SIP account, passed
			// through ImpsUtils.removePortFromDomain. Identities of other types are only logged.
			if (!target.username.contains('@')) {
				if (target.type == PttIdentity.Type.Sip) {
					val account = accounts.accounts.firstOrNull { it.type == EAccountType.Sip }
					target = PttIdentity(
							target.type,
							ImpsUtils.removePortFromDomain("${target.username}@${account?.getStr(EAccountSetting.Domain)}"),
							target.displayName
					)
					Log.w(TAG, "No @ in SIP URI. Fixed to ${target.username}")
				} else {
					Log.bug(TAG, "No @ in JID. ${target.username}")
				}
			}
			when (val current = pttSession) {
				PttSession.None,
				is PttSession.Some.Tentative -> {
					val sessionKind = PttSession.Some.SessionKind.OneToOne(target)
					pttSession = PttSession.Some.Tentative(sessionKind)
					showActivity()
				}
				is PttSession.Some.Ongoing -> {
					val otherSessionKind = PttSession.Some.SessionKind.OneToOne(target)
					// The comparison uses the corrected target, so reopening the same peer keeps
					// the ongoing session.
					if (current.sessionKind != otherSessionKind) {
						if (current.isLocalUserTalking()) {
							Log.w(TAG, "Got request to open $target, however already talking in $current")
							toaster.toastLongWhenInBackgroundOrForeground(
									String.format(getString(R.string.tPttAlreadyTalkingIn1), current.sessionKind.userFriendlyString)
							)
							return@execute
						}
						Log.d(TAG, "End current session.")
						current.sdk.end()
						pttSession = PttSession.Some.Tentative(PttSession.Some.SessionKind.OneToOne(target))
					}
					showActivity()
				}
			}
		}
	}

	/**
	 * Clears any held press, closes the dialog and the notification, then winds the session down.
	 * A Tentative becomes None at once. An Ongoing session is flagged, so its next Idle report
	 * turns into None.
	 */
	fun terminateSession() {
		Log.d(TAG, "Terminate ptt session and close ptt pop up.")
		singleThreadExecutor.execute {
			userEngagementForm?.let {
				userEngagementForm = null
				Log.w(TAG, "Resetting user engagement.")
			}
			closeDialogObservers.notifyObservers { it.closeDialogRequested() }
			notificationPtt.dismissNotification()
			when (val session = pttSession) {
				is PttSession.None -> {
					Log.d(TAG, "No session.")
				}
				is PttSession.Some.Tentative -> {
					pttSession = PttSession.None
				}
				is PttSession.Some.Ongoing -> {
					session.flagSessionForEnding()
					when (session.direction) {
						PttSession.Some.Ongoing.Direction.Outgoing -> {
							// Idle and Ending need no call. Talking only ends the spurt, and the
							// Active transition that follows ends the session because of the flag.
							when (session.state) {
								PttSession.Some.Ongoing.State.Idle,
								PttSession.Some.Ongoing.State.Ending -> Log.d(TAG,"State is ${session.state}, nothing to do.")
								PttSession.Some.Ongoing.State.Initiated -> {
									Log.d(TAG, "State is ${session.state}, calling sdk end.")
									session.sdk.end()
								}
								PttSession.Some.Ongoing.State.Active -> {
									Log.d(TAG, "State is active. Ending.")
									session.sdk.end()
								}
								PttSession.Some.Ongoing.State.Talking -> {
									Log.d(TAG, "Talking, must endTalkSpurt()")
									session.sdk.endTalkSpurt()
								}
							}
						}
						is PttSession.Some.Ongoing.Direction.Incoming -> {
							// Incoming sessions are ended in any state.
							Log.d(TAG, "Closing dialog on incoming session.")
							session.sdk.end()
						}
					}
				}
			}
		}
	}

	/**
	 * Press handler. A second press while one is held is ignored, for example a soft tap while the
	 * hard button is down. Without microphone permission the press is not recorded.
	 */
	fun handleUserEngaged(userEngagementForm: UserEngagementForm) {
		singleThreadExecutor.execute {
			if (this.userEngagementForm != null) {
				Log.w(TAG, "User already engaged with ${this.userEngagementForm} but got $userEngagementForm. Ignoring.")
				return@execute
			}
			if (!permissionChecker.recordAudio) {
				toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPermissionMicrophone))
				playErrorTone()
				return@execute
			}
			// Recorded before the state checks, so the outgoing state handler sees the button as
			// held when the session reaches Active.
			this.userEngagementForm = userEngagementForm
			val session = pttSession
			Log.d(TAG, "Tap holding, state : $session, user engaged with: $userEngagementForm")
			// Pressing clears the user's mute, which also lifts the speaker mute applied by
			// ensureAudioStreamIsMutedWhenAppropriate.
			pttMute.unmute()
			when (session) {
				is PttSession.None -> {
					Log.bug(TAG, "Unexpected tap in None.")
				}
				is PttSession.Some.Tentative -> {
					Log.d(TAG, "In tentative session. Creating outgoing session.")
					if (!pttService.serviceReady) {
						Log.d(TAG, "PTT service not started yet.")
						toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttPleaseWaitPttNotYetInitialized))
						return@execute
					}
					val talk = pttService.createPttSession()
					// A handle of 0 means the SDK did not create a session.
					if (talk.handle() == 0) {
						Log.w(TAG, "Invalid handle returned - creation did not succeed.")
						playErrorTone()
						toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttPleaseWaitPttNotYetInitialized))
						return@execute
					}
					// Published before start() so the state events it triggers match this handle.
					// The ready tone and talk spurt then follow from
					// handleOutgoingSessionStateChange once Active is reported.
					pttSession = PttSession.Some.Ongoing(session.sessionKind, PttSession.Some.Ongoing.Direction.Outgoing, talk,
							PttSession.Some.Ongoing.State.Idle, 0, 0)
					when (session.sessionKind) {
						is PttSession.Some.SessionKind.Channel -> {
							Log.d(TAG, "setChannel()")
							talk.setChannel(session.sessionKind.channelId)
							Log.d(TAG, "start()")
							talk.start()
						}
						is PttSession.Some.SessionKind.OneToOne -> {
							val identity = session.sessionKind.identity.toSdkIdentity()
							Log.d(TAG, "addRecipient(), ${identity.nano.identityType} ${identity.nano.userName} ${identity.nano.displayName}")
							talk.addRecipient(identity.nano)
							Log.d(TAG, "start()")
							talk.start()
						}
					}
				}
				is PttSession.Some.Ongoing -> {
					when (session.direction) {
						PttSession.Some.Ongoing.Direction.Outgoing -> {
							when (session.state) {
								PttSession.Some.Ongoing.State.Idle -> {
									Log.bug(TAG, "State is $session. Should not allow tapping.")
								}
								// An outgoing session left Active after an earlier spurt starts a
								// new spurt without creating a new SDK session.
								PttSession.Some.Ongoing.State.Active -> {
									Log.d(TAG, "Tap while active. Start spurt.")
									session.sdk.startTalkSpurt()
								}
								PttSession.Some.Ongoing.State.Initiated -> {
									Log.w(TAG, "Tapped while initiating. Ignoring.")
								}
								PttSession.Some.Ongoing.State.Talking -> {
									Log.bug(TAG, "Talking, lets just ignore this.")
								}
								PttSession.Some.Ongoing.State.Ending -> {
									Log.bug(TAG, "Ending, button should be disabled.")
								}
							}
						}
						is PttSession.Some.Ongoing.Direction.Incoming -> {
							Log.w(TAG, "Tap on incoming - unsupported.")
						}
					}
				}
			}
		}
	}

	/**
	 * Release handler. It acts only when the same form that pressed is released, so releasing a
	 * hard button does not end a soft-tap press.
	 */
	fun handleUserDisengaged(userEngagementForm: UserEngagementForm) {
		singleThreadExecutor.execute {
			if (this.userEngagementForm == null) {
				Log.w(TAG, "User was not engaged, but got $userEngagementForm. Ignoring.")
				return@execute
			} else if (this.userEngagementForm != userEngagementForm) {
				Log.w(TAG, "User was engaged with ${this.userEngagementForm}, but got $userEngagementForm. Ignoring.")
				return@execute
			}
			this.userEngagementForm = null
			val session = pttSession
			Log.d(TAG, "Tap release, state : $session, disengaged from $userEngagementForm")

			if (session is PttSession.Some.Ongoing) {
				when (session.direction) {
					is PttSession.Some.Ongoing.Direction.Incoming -> {
						Log.w(TAG, "Unexpected direction: $session")
					}
					PttSession.Some.Ongoing.Direction.Outgoing -> {
						// Releasing before Talking ends the whole session. Releasing while Talking
						// only ends the spurt and leaves the session Active for the next press.
						when (session.state) {
							PttSession.Some.Ongoing.State.Idle,
							PttSession.Some.Ongoing.State.Active,
							PttSession.Some.Ongoing.State.Initiated -> {
								Log.d(TAG, "Ending session.")
								session.sdk.end()
							}
							PttSession.Some.Ongoing.State.Talking -> {
								Log.d(TAG, "Talking. Ending spurt.")
								session.sdk.endTalkSpurt()
							}
							PttSession.Some.Ongoing.State.Ending -> {
								Log.w(TAG, "Ending, no need to end.")
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Channel sessions are logged as ONE_TO_MANY and one-to-one sessions as ONE_TO_ONE.
	 */
	private fun getCallLogSessionType(sessionKind: PttSession.Some.SessionKind): PttSessionType {
		return when (sessionKind) {
			is PttSession.Some.SessionKind.Channel -> {
				PttSessionType.ONE_TO_MANY
			}
			is PttSession.Some.SessionKind.OneToOne -> {
				PttSessionType.ONE_TO_ONE
			}
		}
	}

	/**
	 * Each tone setting holds a raw resource name. getIdentifier returns 0 when no such resource
	 * exists, and playTone treats 0 as no tone.
	 */
	private fun playReadyTone() {
		if (pttMute.isMuted) return
		val pttToneSetting = settings.getStr(ESetting.StartPttTone)
		Log.d(TAG, "ptt tone playReadyTone pttToneSetting: ${pttToneSetting} , output: ${phoneController.getPhoneAudioOutput()}")
		val res = application.resources.getIdentifier(pttToneSetting, "raw", application.packageName)
		playTone(res)
	}

	private fun playEndPttTone() {
		if (pttMute.isMuted) return
		val pttToneSetting = settings.getStr(ESetting.EndPttTone)
		Log.d(TAG, "ptt tone playEndPttTone pttToneSetting: ${pttToneSetting} , output: ${phoneController.getPhoneAudioOutput()}")
		val res = application.resources.getIdentifier(pttToneSetting, "raw", application.packageName)
		playTone(res)
	}

	/**
	 * Incoming calls use the same tone setting as the ready tone, and may also vibrate for 500 ms
	 * when VibratePtt is on.
	 */
	private fun playIncomingPttTone() {
		if (pttMute.isMuted) return
		val pttToneSetting = settings.getStr(ESetting.StartPttTone)
		Log.d(TAG, "ptt tone playIncomingPttTone pttToneSetting: ${pttToneSetting} , output: ${phoneController.getPhoneAudioOutput()}")
		val res = application.resources.getIdentifier(pttToneSetting, "raw", application.packageName)
		playTone(res)

		if (settings.getBool(ESetting.VibratePtt)) {
			// Android 12 and later use VibratorManager, versions 8 to 11 use VibrationEffect on
			// Vibrator, and older versions use the deprecated millisecond overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				val vibrationManager = application.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
				val vibrator = vibrationManager.defaultVibrator
				vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
			} else {
				ContextCompat.getSystemService(application, Vibrator::class.java)?.let {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						it.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
					} else {
						@Suppress("DEPRECATION")
						it.vibrate(500)
					}
				}
			}
		}
	}

	private fun playErrorTone() {
		if (pttMute.isMuted) return
		val pttToneSetting = settings.getStr(ESetting.ErrorPttTone)
		Log.d(TAG, "ptt tone ErrorPttTone pttToneSetting: ${pttToneSetting} , output: ${phoneController.getPhoneAudioOutput()}")
		val res = application.resources.getIdentifier(pttToneSetting, "raw", application.packageName)
		playTone(res)
	}

	/**
	 * Plays only when PTT is not muted, the id is non-zero and PlayPttTone is on. The mute check
	 * repeats the one in the callers.
	 */
	private fun playTone(id: Int) {
		if (pttMute.isMuted) {
			Log.d(TAG, "ptt tone is muted")
			return
		}
		if (id == 0) {
			Log.d(TAG, "ptt tone is none")
			return
		}
		if (!settings.getBool(ESetting.PlayPttTone)) {
			Log.d(TAG, "ptt tone is off")
			return
		}
		val resource = "android.resource://${application.packageName}/${id}"
		// Switches platform audio to the resolved device before playing, so the tone comes out
		// where PTT audio goes.
		if (BriaGraph.pttAudioDevice.resolvedAudioDevice == EPhoneAudioOutput.eSpeakerPhone) {
			BriaGraph.systemServices.audioManager.setSpeakerphoneOn(true)
		} else if (BriaGraph.pttAudioDevice.resolvedAudioDevice == EPhoneAudioOutput.eBluetooth) {
			BriaGraph.systemServices.audioManager.setBluetoothScoOn(true)
		}
		Log.d(TAG, "ptt tone play sound output: ${phoneController.getPhoneAudioOutput()}")
		soundManager?.playSound(pttAudioDevice.resolvedAudioDevice, AudioManager.STREAM_MUSIC, resource, false)
	}

	/**
	 * Turns the current PTT target into a regular SIP call to sipUri, ending the PTT session first
	 * while it is still live.
	 */
	fun startTwoWayCall(sipUri: String) {
		Log.d(TAG, "Two way call requested. State: $pttSession")
		singleThreadExecutor.execute {
			val session = pttSession
			when (session) {
				is PttSession.None -> {
					Log.bug(TAG, "Unexpected call.")
				}
				is PttSession.Some.Tentative -> {
					// A Tentative channel has no single peer, so only a toast is shown.
					when (val sessionKind = session.sessionKind) {
						is PttSession.Some.SessionKind.Channel -> {
							toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttThereIsNoOneToCall))
						}
						is PttSession.Some.SessionKind.OneToOne -> {
							callPeer(sipUri, sessionKind.identity)
						}
					}
				}
				is PttSession.Some.Ongoing -> {
					when (val sessionKind = session.sessionKind) {
						is PttSession.Some.SessionKind.Channel -> {
							// In a channel, only an incoming session names a peer: the caller
							// stored in the direction.
							when (val direction = session.direction) {
								PttSession.Some.Ongoing.Direction.Outgoing -> {
									toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttThereIsNoOneToCall))
								}
								is PttSession.Some.Ongoing.Direction.Incoming -> {
									when (session.state) {
										PttSession.Some.Ongoing.State.Idle,
										PttSession.Some.Ongoing.State.Ending -> {
											callPeer(sipUri, direction.identity)
										}
										PttSession.Some.Ongoing.State.Active,
										PttSession.Some.Ongoing.State.Initiated,
										PttSession.Some.Ongoing.State.Talking -> {
											Log.d(TAG, "end")
											session.sdk.end()
											callPeer(sipUri, direction.identity)
										}
									}
								}
							}
						}
						is PttSession.Some.SessionKind.OneToOne -> {
							// A one-to-one session in Talking needs the spurt ended before the
							// session itself is ended.
							when (session.state) {
								PttSession.Some.Ongoing.State.Idle,
								PttSession.Some.Ongoing.State.Ending -> {
									callPeer(sipUri, sessionKind.identity)
								}
								PttSession.Some.Ongoing.State.Active,
								PttSession.Some.Ongoing.State.Initiated -> {
									Log.d(TAG, "end")
									session.sdk.end()
									callPeer(sipUri, sessionKind.identity)
								}
								PttSession.Some.Ongoing.State.Talking -> {
									Log.d(TAG, "end spurt")
									session.sdk.endTalkSpurt()
									Log.d(TAG, "end")
									session.sdk.end()
									callPeer(sipUri, sessionKind.identity)
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * phoneController.call returns false on failure. In that case its last error description is
	 * toasted, or an empty text when there is none. On success the PTT dialog is asked to close.
	 */
	private fun callPeer(sipUri: String, identity: PttIdentity) {
		if (!phoneController.call(
						sipUri,
						null,
						identity.displayName,
						CallData.ECallType.Generic,
						"ptt"
				)
		) {
			toaster.toastLongWhenInBackgroundOrForeground(phoneController.getLastError()?.description ?: "")
		} else {
			closeDialogObservers.notifyObservers { it.closeDialogRequested() }
		}
	}

	/**
	 * NEW_TASK is required to start an activity from the application context. CLEAR_TOP reuses an
	 * instance already on the stack.
	 */
	private fun showActivity() {
		Log.d(TAG, "Showing activity.")
		application.startActivity(Intent(application, ModuleClassFinder.getInstance().pttActivityClass).apply {
			action = Intent.ACTION_VIEW
			flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
			putExtra("AVOID_WIZARD", true)
		})
	}

	/**
	 * In the background: call heads if allowed, otherwise a notification. In the foreground: call
	 * heads if allowed, otherwise the activity.
	 */
	private fun showUiOnIncomingCall() {
		Log.d(TAG, "Showing UI on incoming call.")
		if (backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Background) {
			Log.d(TAG, "In background.")
			if (pushToTalk.canShowCallHeads) {
				Log.d(TAG, "Call heads allowed and permission present, trying to show overlay.")
				showCallHeadsObservers.notifyObservers { it.showCallHeadRequested() }
			} else {
				Log.d(TAG, "No permission or not allowed. Showing notification.")
				notificationPtt.showNotification(pttSession)
			}
		} else {
			Log.d(TAG, "In foreground.")
			if (pushToTalk.canShowCallHeads) {
				Log.d(TAG, "Requesting to show call heads.")
				showCallHeadsObservers.notifyObservers { it.showCallHeadRequested() }
			} else {
				Log.d(TAG, "Showing activity.")
				showActivity()
			}
		}
	}

	/**
	 * Builds a MISSED entry for a rejected incoming call. A non-empty channel id gives ONE_TO_MANY
	 * with the channel. Otherwise it is ONE_TO_ONE with the caller prefixed "sip:" when
	 * identityType is 0, and "xmpp:" for any other type.
	 */
	private fun PushToTalkEvents.PttIncomingCallEvent.mapToEntity(): PttCallLogEntity {
		return if (nano.channelId.isNotEmpty()) {
			PttCallLogEntity(
					ppnAdded = settings.getStr(ESetting.ProvisioningUsername)!!,
					sessionType = PttSessionType.ONE_TO_MANY,
					callType = PttCallType.MISSED,
					sipUriOrChannel = channelId,
					displayName = nano.callerIdentity.displayName
			)
		} else {
			PttCallLogEntity(
					ppnAdded = settings.getStr(ESetting.ProvisioningUsername)!!,
					sessionType = PttSessionType.ONE_TO_ONE,
					callType = PttCallType.MISSED,
					sipUriOrChannel = (if (callerIdentity.identityType == 0) "sip:" else "xmpp:") + nano.callerIdentity.userName,
					displayName = nano.callerIdentity.displayName
			)
		}
	}

	/**
	 * Builds an entry only for an Ongoing session; None and Tentative give null. Channels store
	 * the channel id, and one-to-one sessions store the username prefixed by sip: or xmpp:
	 * according to the identity type.
	 */
	private fun PttSession.mapToEntity(): PttCallLogEntity? {
		if (this == PttSession.None) {
			Log.d(TAG, "Mapping none to call log.")
			return null
		}
		if (this is PttSession.Some.Tentative) {
			Log.d(TAG, "Tentative session, no need to create call history item.")
			return null
		}
		check(this is PttSession.Some.Ongoing)
		val sessionKind = sessionKind
		val channelId = when (sessionKind) {
			is PttSession.Some.SessionKind.Channel -> sessionKind.channelId
			is PttSession.Some.SessionKind.OneToOne -> (if (sessionKind.identity.type == PttIdentity.Type.Sip) "sip:" else "xmpp:") + sessionKind.identity.username
		}
		// Outgoing channel entries have an empty display name. Incoming channel entries use the
		// resolved name of the caller who spoke.
		return when (direction) {
			PttSession.Some.Ongoing.Direction.Outgoing -> {
				PttCallLogEntity(
						ppnAdded = settings.getStr(ESetting.ProvisioningUsername)!!,
						sessionType = getCallLogSessionType(sessionKind = this.sessionKind),
						callType = PttCallType.OUTGOING,
						sipUriOrChannel = channelId,
						displayName = when (sessionKind) {
							is PttSession.Some.SessionKind.Channel -> ""
							is PttSession.Some.SessionKind.OneToOne -> sessionKind.identity.displayName
						}
				)
			}
			is PttSession.Some.Ongoing.Direction.Incoming -> {
				PttCallLogEntity(
						ppnAdded = settings.getStr(ESetting.ProvisioningUsername)!!,
						sessionType = getCallLogSessionType(sessionKind = this.sessionKind),
						callType = PttCallType.INCOMING,
						sipUriOrChannel = channelId,
						displayName = when (sessionKind) {
							is PttSession.Some.SessionKind.Channel -> direction.identity.resolvedNameForDisplay
							is PttSession.Some.SessionKind.OneToOne -> sessionKind.identity.displayName
						}
				)
			}
		}
	}

	/**
	 * Listens for the hardware PTT key broadcast. It is registered only while the PTT service
	 * status is not Disabled.
	 */
	private inner class HardButtonBroadcastReceiver : BroadcastReceiver() {
		val intentFilter = IntentFilter("com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE")

		override fun onReceive(context: Context?, intent: Intent?) {
			if (intent == null) {
				Log.w(TAG, "Intent is null.")
				return
			}
			// 1 means pressed and 0 means released. A missing extra yields the default -17, which,
			// like any other unexpected value, is logged and treated as a release.
			val extraInt = intent.getIntExtra("audioPTTState", -17)
			Log.d(TAG, "Hard button state: $extraInt")
			val pressed: Boolean = when (extraInt) {
				0 -> false
				1 -> true
				else -> {
					Log.bug(TAG, "Unexpected value: $extraInt")
					false
				}
			}
			if (pressed) {
				handleHardButtonHold(UserEngagementForm.PhoneHardButton)
				Analytics.HardButton.logHeadsetPtt()
			} else {
				handleUserDisengaged(UserEngagementForm.PhoneHardButton)
			}
		}
	}

	/**
	 * Handles a hardware press. The executor task may first create a Tentative session on the
	 * default channel and then call handleUserEngaged, which queues a second task. The executor
	 * runs tasks one after another, so that second task sees the new Tentative and creates the
	 * outgoing session.
	 */
	fun handleHardButtonHold(userEngagementForm: UserEngagementForm) {
		if (!userEngagementForm.hardButton) {
			Log.bug(TAG, "Hard button expected. Got $userEngagementForm")
			return
		}
		Log.d(TAG, "Hard button pressed. $pttSession, button: $userEngagementForm")
		singleThreadExecutor.execute {
			// A missing microphone permission does not stop the flow here. The
			// MicrophonePermissionNeverShow setting is reset to false, and handleUserEngaged then
			// refuses the press with a toast.
			if (!permissionChecker.recordAudio) {
				Log.i(TAG, "Record audio permission missing and hard button used.")
				settings.set(ESetting.MicrophonePermissionNeverShow, false)
			}
			if (nativeCallIsInProgress) {
				Log.w(TAG, "Native call in progress. Aborting.")
				toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
				return@execute
			}
			if (twoWaySipCallIsInProgress) {
				Log.w(TAG, "Two way SIP call in progress. Aborting.")
				toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
				return@execute
			}
			val current = pttSession
			// With no open session, the press falls back to the default channel. That requires
			// channels to be enabled, the channel to exist and be enabled, and a usable network.
			if (current is PttSession.None) {
				if (!pushToTalk.areChannelsEnabled) {
					Log.w(TAG, "Channels are not available. Ignoring hard button.")
					return@execute
				}
				val defaultChannel = pttChannels.defaultChannel
				if (defaultChannel == null) {
					Log.w(TAG, "No default channel. Ignoring hard button.")
					return@execute
				} else if (!defaultChannel.enabled) {
					Log.w(TAG, "Default channel is disabled. Ignoring hard button.")
					toaster.toastLongWhenInForeground(getString(R.string.tPttChannelIsDisabled))
					return@execute
				}
				val networkConnectionTypeSupportsPtt = pushToTalk.getNetworkConnectionTypeSupportsPtt()
				if (networkConnectionTypeSupportsPtt is PushToTalk.NetworkConnectionSupportsPtt.No) {
					Log.w(TAG, "No connection. Aborting.")
					toaster.toastLongWhenInForeground(getString(networkConnectionTypeSupportsPtt.messageId))
					return@execute
				}
				pttSession = PttSession.Some.Tentative(PttSession.Some.SessionKind.Channel(defaultChannel.name))
				Log.d(TAG, "Showing UI for hard button.")
				if (pushToTalk.canShowCallHeads) {
					Log.d(TAG, "Requesting to show call heads.")
					showCallHeadsObservers.notifyObservers { it.showCallHeadRequested() }
				} else {
					Log.d(TAG, "Showing activity.")
					showActivity()
				}
				handleUserEngaged(userEngagementForm)
			} else {
				handleUserEngaged(userEngagementForm)
			}
		}
	}

	/**
	 * Speaker output is muted only when the user has muted PTT and an incoming session is Active
	 * or Talking. Example: muted with an incoming session in Talking gives true; muted with an
	 * outgoing session, or not muted at all, gives false. distinctUntilChanged means
	 * setSpeakerMute is called only when the result flips.
	 */
	private fun ensureAudioStreamIsMutedWhenAppropriate(): Disposable {
		return Observables
				.combineLatest(pttSessionSubject, pttMute.isMutedStateFlow.asObservable())
				.map { (session, isMutedByUser): Pair<PttSession, Boolean> ->
					val muteBySession =
							when (session) {
								PttSession.None -> {
									false
								}
								is PttSession.Some.Tentative -> {
									false
								}
								is PttSession.Some.Ongoing -> {
									when (session.direction) {
										PttSession.Some.Ongoing.Direction.Outgoing -> {
											false
										}
										is PttSession.Some.Ongoing.Direction.Incoming -> {
											when (session.state) {
												PttSession.Some.Ongoing.State.Idle,
												PttSession.Some.Ongoing.State.Initiated,
												PttSession.Some.Ongoing.State.Ending -> {
													false
												}
												PttSession.Some.Ongoing.State.Active,
												PttSession.Some.Ongoing.State.Talking -> {
													true
												}
											}
										}
									}
								}
							}
					isMutedByUser && muteBySession
				}
				.distinctUntilChanged()
				.observeOn(Schedulers.from(singleThreadExecutor))
				.subscribe({ muteStream ->
					if (muteStream) {
						Log.d(TAG, "setSpeakerMute(true)")
						soundManager?.setSpeakerMute(true)
					} else {
						Log.d(TAG, "setSpeakerMute(false)")
						soundManager?.setSpeakerMute(false)
					}
				},
						{ Log.fail(TAG, it) }
				)
	}

	/**
	 * The receiver is registered while the service status is anything but Disabled. The null check
	 * prevents a second registration when the status moves between non-Disabled values.
	 * RECEIVER_EXPORTED lets broadcasts sent by other apps reach it.
	 */
	private fun registerUnregisterHardButtonReceiver() {
		pttService.serviceStatusStateFlow.asObservable()
				.map { it.status != PttService.Status.Disabled }
				.observeOn(Schedulers.from(singleThreadExecutor))
				.subscribe({ receiverShouldBeRegistered ->
					if (receiverShouldBeRegistered) {
						if (hardButtonBroadcastReceiver == null) {
							val receiver = HardButtonBroadcastReceiver()
							hardButtonBroadcastReceiver = receiver
							Log.d(TAG, "Registering hardbutton receiver.")
							catch { ContextCompat.registerReceiver(application, receiver, receiver.intentFilter, ContextCompat.RECEIVER_EXPORTED) }
						}
					} else {
						hardButtonBroadcastReceiver?.let {
							Log.d(TAG, "Unregistering hardbutton receiver.")
							catch { application.unregisterReceiver(it) }
						}
						hardButtonBroadcastReceiver = null
					}
				},
						{ Log.fail(TAG, it) }
				).addTo(compositeDisposable)
	}

	/**
	 * On a Disabled status, terminateSession queues its work first and the None assignment is
	 * queued after it. The session therefore ends up None even when an Ongoing session was only
	 * flagged and would otherwise wait for the SDK to report Idle.
	 */
	private fun terminateSessionWhenServiceDoesNotExist() {
		pttService.serviceStatusStateFlow.asObservable()
				.map { it.status != PttService.Status.Disabled }
				.observeOn(Schedulers.from(singleThreadExecutor))
				.subscribe({ hasService ->
					if (!hasService) {
						Log.w(TAG, "Service does not exist, terminating session.")
						terminateSession()
						closeDialogObservers.notifyObservers { it.closeDialogRequested() }
						singleThreadExecutor.execute { pttSession = PttSession.None }
					}
				},
						{ Log.fail(TAG, it) }
				).addTo(compositeDisposable)
	}

	/**
	 * Any telephony state other than IDLE counts, so both ringing and off-hook native calls block
	 * PTT. Without READ_PHONE_STATE this reports false and never blocks.
	 */
	private val nativeCallIsInProgress: Boolean
		get() {
			if (!permissionChecker.readPhoneState) {
				Log.bug(TAG, "No permission.")
				return false
			}
			val callState = systemServices.telephonyManager.callState
			Log.d(TAG, "telephony.callState : $callState")
			return callState != TelephonyManager.CALL_STATE_IDLE
		}

	private val twoWaySipCallIsInProgress: Boolean
		/**
		 * Any SIP call counted by phoneController blocks PTT.
		 */
		private get() = phoneController.callCount > 0

	/**
	 * Changes the output only when the resolved device differs from the current one, so repeated
	 * triggers from the chains in init do not reapply the same device.
	 */
	private fun setAudioOutputDevice() {
		val resolvedAudioDevice = pttAudioDevice.resolvedAudioDevice
		val phoneAudioOutput = phoneController.getPhoneAudioOutput()
		Log.d(TAG, "Resolved audio device is $resolvedAudioDevice and current audio device is $phoneAudioOutput.")
		if (resolvedAudioDevice != phoneAudioOutput) {
			Log.d(TAG, "Changing audio device to resolved: $resolvedAudioDevice.")
			phoneController.setPhoneAudioOutput(resolvedAudioDevice)
		}
	}

	companion object {
		private const val TAG = "PttConversations"
		/**
		 * Dialog timeout in seconds, used when PttSessionTimeout is below 1.
		 */
		private const val CLOSE_TIMEOUT = 15L
	}
}
