package com.lanvino.common.controller.accounts.core.registration.channels

/** What a channel keeps in its data: SdkAccount is the SDK's account object it registers. */
enum class ERegistrationChannelData { SdkAccount }
