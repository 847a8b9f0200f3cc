package com.lanvino.common.controller.phone.adapter

import com.lanvino.common.controller.phone.IPhoneCtrlObserver

/** A phone observer that does nothing, for observers that want only some of the events. */
open class PhoneObserverAdapter : IPhoneCtrlObserver {
    override fun onCallConnected(numberOfCalls: Int) {}
    override fun onCallEnded(numberOfCalls: Int) {}
    override fun onMicrophoneMuteChanged() {}
}
