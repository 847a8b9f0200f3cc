package com.lanvino.common.controller.collaboration.rx.entities

import com.counterpath.sdk.pb.VccsConference.ConferenceConfigEvent

/** The settings of the user's conference (Dropbox token, auto-recording, participant PIN), as read by account [accountId]. */
class ConferenceConfig(val values: ConferenceConfigEvent, val accountId: Int) {
    /** The values to set and the flags that set all of them. */
    fun convertToRequest(): Pair<ConferenceConfigEvent, Int> = Pair(
        values,
        ConferenceConfigEvent.SET_DROPBOX_TOKEN or ConferenceConfigEvent.SET_AUTO_RECORD or ConferenceConfigEvent.SET_PARTICIPANT_PIN
    )
}
