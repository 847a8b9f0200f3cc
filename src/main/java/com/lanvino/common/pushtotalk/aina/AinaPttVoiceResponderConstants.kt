package com.lanvino.common.pushtotalk.aina

import java.util.UUID

/** Where the accessory's buttons and LED are: GATT characteristics over LE, the serial port profile over SPP. */
object AinaPttVoiceResponderConstants {
    object LE {
        val BUTTONS_CHARACTERISTIC_UUID: UUID = UUID.fromString("0d16098b-f248-4b8c-a8f2-54a248182f78")
        val LEDS_CHARACTERISTIC_UUID: UUID = UUID.fromString("ddf2435e-d758-4de1-b847-5638fc4c829f")
    }

    object SPP {
        val SERVICE_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }
}
