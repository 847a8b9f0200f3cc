package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.IAccountError
import java.util.EnumMap

/** One way an account registers. Each change of its state is handed to [listener]. */
abstract class AbstractRegistrationChannel(
    val channel: ERegistrationChannel,
    initialState: IRegistrationChannelState,
    private val listener: (AbstractRegistrationChannel) -> Unit
) {
    val data: MutableMap<ERegistrationChannelData, Any> = EnumMap(ERegistrationChannelData::class.java)

    @Volatile
    var state: IRegistrationChannelState = initialState
        private set

    /** Why the last registration failed; null unless the state is a failure. */
    @Volatile
    var error: IAccountError? = null
        private set

    abstract fun register()

    abstract fun unregister()

    /** Unregisters and lets go of what the channel holds; the channel is not used afterwards. */
    abstract fun destroy()

    protected fun changeState(state: IRegistrationChannelState, error: IAccountError? = null) {
        this.state = state
        this.error = error
        listener(this)
    }
}
