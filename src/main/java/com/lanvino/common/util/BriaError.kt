package com.lanvino.common.util

/** An error to show to the user. */
class BriaError(val description: String)
