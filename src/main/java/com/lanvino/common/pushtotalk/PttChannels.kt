package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** A provisioned PTT channel; a disabled one is listed but can't be used. */
data class PttChannel(var name: String = "", var enabled: Boolean = true)

/** The provisioned channels (setting PttChannels) and the default one the hard buttons open (PttDefaultChannel). */
class PttChannels(private val settings: Settings) {
    val allChannels: List<PttChannel>
        get() = settings.getList(ESetting.PttChannels, PttChannel::class.java).orEmpty()

    val defaultChannel: PttChannel?
        get() = settings.getStr(ESetting.PttDefaultChannel).let { name -> allChannels.firstOrNull { it.name == name } }

    fun isProvisioned(channelId: String) = allChannels.any { it.name == channelId }

    fun isDisabled(channelId: String) = allChannels.any { it.name == channelId && !it.enabled }
}
