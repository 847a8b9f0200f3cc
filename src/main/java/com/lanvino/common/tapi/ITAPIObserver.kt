package com.lanvino.common.tapi

/** Hears the device's (cellular) call state from TAPI. */
interface ITAPIObserver {
    /** [state] is a TelephonyManager.CALL_STATE_* value. */
    fun onCallStateChanged(state: Int)
}
