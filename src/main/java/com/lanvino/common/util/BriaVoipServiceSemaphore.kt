/*
 * Holds whether the service exists, starting at false; subscribers receive the latest value.
 */
package com.lanvino.common.util

import io.reactivex.processors.BehaviorProcessor

object BriaVoipServiceSemaphore {
    val serviceExists = BehaviorProcessor.createDefault(false)
}
