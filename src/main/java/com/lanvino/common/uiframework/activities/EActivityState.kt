package com.lanvino.common.uiframework.activities

/** Where the hosting activity is in its lifecycle, as the screen manager last saw it. */
enum class EActivityState {
    NONE,
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}
