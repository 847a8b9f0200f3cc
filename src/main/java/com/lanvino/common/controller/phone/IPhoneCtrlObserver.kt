package com.lanvino.common.controller.phone

/** Hears of the phone controller's calls, on the SDK's thread. */
interface IPhoneCtrlObserver {
    /** A call connected; [numberOfCalls] calls exist now. */
    fun onCallConnected(numberOfCalls: Int)

    /** A call ended; [numberOfCalls] calls are left. */
    fun onCallEnded(numberOfCalls: Int)

    fun onMicrophoneMuteChanged()
}
