package com.lanvino.common.pushtotalk.aina

/** The accessory driver the setting PttAinaImplementation provisions: 0 bespoke LE, 1 SPP, 2 RxAndroidBle LE. */
enum class AinaPttVoiceResponderImplementation(val isBle: Boolean) {
    BespokeLe(true),
    Spp(false),
    RxLe(true);

    companion object {
        /** An unknown value is the bespoke LE driver. */
        fun fromProvisionedValue(value: Int) = entries.getOrElse(value) { BespokeLe }
    }
}
