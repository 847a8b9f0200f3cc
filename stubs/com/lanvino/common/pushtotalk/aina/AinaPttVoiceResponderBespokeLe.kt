// Stand-in of the Aina accessory on its bespoke LE link, for this build: the accessory is a device. Written from the
// driver contract (IAinaPttVoiceResponder); the first commit's own LE driver (AinaPttVoiceResponderRxLe) and the SPP
// driver talk to a real accessory.
package com.lanvino.common.pushtotalk.aina

/** An accessory in process, connected while the driver is started: [press] holds its buttons down, [led] is lit. */
class AinaPttVoiceResponderBespokeLe : IAinaPttVoiceResponder {
    @Volatile private var observer: IAinaPttVoiceResponder.IObserver? = null

    @Volatile var led = IAinaPttVoiceResponder.Led.Off
        private set

    override fun start(observer: IAinaPttVoiceResponder.IObserver) {
        if (this.observer != null) return
        this.observer = observer
        observer.stateChanged("Ready and listening.")
    }

    override fun stop() {
        observer?.stateChanged("Stopped.")
        observer = null
    }

    override fun colorLed(color: IAinaPttVoiceResponder.Led) {
        if (observer != null) led = color
    }

    /** The buttons now held down (an empty set releases them all). */
    fun press(buttons: Set<IAinaPttVoiceResponder.Button>) {
        observer?.buttonsPressedChanged(buttons)
    }

    override fun bluetoothPermissionGranted() {}

    override fun locationPermissionGranted() {}
}
