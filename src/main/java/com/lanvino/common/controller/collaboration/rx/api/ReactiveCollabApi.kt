package com.lanvino.common.controller.collaboration.rx.api

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl
import io.reactivex.Completable
import io.reactivex.Single

/** The user's own (hosted) conference, each request through a VCCS account of its own. */
interface ReactiveCollabApi {
    fun getInviteUrl(): Single<ReactiveCollabApiImpl.ConferenceInvite>
    fun getConferenceConfig(): Single<ConferenceConfig>
    fun getConferenceConfigWithEnabledAcc(): Single<ConferenceConfig>
    fun setConferenceConfig(config: ConferenceConfig): Completable
    /** Disconnects and deletes the accounts the requests left. */
    fun disconnectAll()
}
