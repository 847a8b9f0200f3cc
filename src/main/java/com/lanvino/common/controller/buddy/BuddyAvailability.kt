package com.lanvino.common.controller.buddy

/** Which buddies a list shows: all of them, or those online. */
enum class BuddyAvailability { All, Online }
