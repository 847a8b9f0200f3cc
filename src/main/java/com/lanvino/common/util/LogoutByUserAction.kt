package com.lanvino.common.util

import org.threeten.bp.Instant

/**
 * Singleton used to keep note of [happenedAt] timestamp i.e. when logout was explicitly requested by the user.
 */
object LogoutByUserAction {

    /**
     * Null until note is first called. Each call overwrites it with the current time.
     */
    var happenedAt: Instant? = null
        private set

    fun note() {
        happenedAt = Instant.now()
    }
}
