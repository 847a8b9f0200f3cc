package com.lanvino.common.controller.phone

/** Where call audio goes out. */
enum class EPhoneAudioOutput { eEarpiece, eSpeakerPhone, eBluetooth }
