package com.lanvino.common.controller.accounts.core.registration

import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel

/**
 * Registers one account through its channels and tells [observer] of every channel change and of the account's
 * state, which follows from the channels: a failed channel fails the account; else it is Registered when all
 * channels are, Registering or Unregistering while any channel is, and Unregistered otherwise (also with no channel).
 */
abstract class AbstractRegistrationManager(protected val observer: IRegistrationManagerObserver) {

    data class RegistrationChannelId(val channel: ERegistrationChannel, val id: Int) {
        override fun toString() = "$channel[$id]"
    }

    private val channels = LinkedHashMap<RegistrationChannelId, AbstractRegistrationChannel>()

    @Volatile
    var state = ERegistrationState.Unregistered
        private set

    val channelIds: List<RegistrationChannelId> get() = synchronized(channels) { channels.keys.toList() }

    fun getChannel(id: RegistrationChannelId): AbstractRegistrationChannel? = synchronized(channels) { channels[id] }

    protected fun addChannel(id: RegistrationChannelId, channel: AbstractRegistrationChannel) =
        synchronized(channels) { channels[id] = channel }

    protected fun allChannels(): List<AbstractRegistrationChannel> = synchronized(channels) { channels.values.toList() }

    fun register() = allChannels().forEach { it.register() }

    fun unregister() = allChannels().forEach { it.unregister() }

    /** Unregisters and drops every channel. */
    fun destroy() {
        val all = allChannels()
        synchronized(channels) { channels.clear() }
        all.forEach { it.destroy() }
    }

    /** Called by the channels on each change of their state. */
    protected open fun onChannelStateChanged(channel: AbstractRegistrationChannel) {
        val id = synchronized(channels) { channels.entries.firstOrNull { it.value === channel }?.key }
            ?: RegistrationChannelId(channel.channel, 0)
        observer.onChannelStateChanged(id, channel.state)
        val states = allChannels().map { it.state.state }
        val newState = when {
            ERegistrationState.RegistrationFailed in states -> ERegistrationState.RegistrationFailed
            states.isNotEmpty() && states.all { it == ERegistrationState.Registered } -> ERegistrationState.Registered
            ERegistrationState.Registering in states -> ERegistrationState.Registering
            ERegistrationState.Unregistering in states -> ERegistrationState.Unregistering
            else -> ERegistrationState.Unregistered
        }
        if (newState != state) {
            state = newState
            observer.onStateChanged(newState)
        }
    }
}
