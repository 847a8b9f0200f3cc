/*
 * Holds six integer timing settings, each tagged INT by SettingTypeId: an initial delay, a retry
 * count and a retry delay for answering and for unholding, all starting at 0.
 */
package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.core.types.SettingTypeId

class TelecomAudioFixParameters {
    @JvmField
    @SettingTypeId("INT")
    var answerInitialDelay = 0

    @JvmField
    @SettingTypeId("INT")
    var answerRetryCount = 0

    @JvmField
    @SettingTypeId("INT")
    var answerRetryDelay = 0

    @JvmField
    @SettingTypeId("INT")
    var unholdInitialDelay = 0

    @JvmField
    @SettingTypeId("INT")
    var unholdRetryCount = 0

    @JvmField
    @SettingTypeId("INT")
    var unholdRetryDelay = 0
}
