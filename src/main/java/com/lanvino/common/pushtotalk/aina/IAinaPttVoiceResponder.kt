package com.lanvino.common.pushtotalk.aina

/**
 * A driver of the Aina push-to-talk accessory: it finds and connects the accessory while started, reports its state
 * and pressed buttons, and sets its LED. The accessory reports its buttons as one byte with a bit per button and
 * takes the LED colour as one byte.
 */
interface IAinaPttVoiceResponder {
    fun start(observer: IObserver)
    fun stop()
    fun colorLed(color: Led)
    fun bluetoothPermissionGranted()
    fun locationPermissionGranted()

    interface IObserver {
        fun stateChanged(state: String)
        fun buttonsPressedChanged(buttons: Set<Button>)
    }

    /** The accessory's hardware buttons, by their bit in the buttons byte. */
    enum class Button(val leCode: Byte) { PTT1(0x01), PTT2(0x02), EMERGENCY(0x04), MULTI(0x08) }

    enum class Led(val code: Byte) { Off(0), Green(1), Red(2), Blue(3) }
}
