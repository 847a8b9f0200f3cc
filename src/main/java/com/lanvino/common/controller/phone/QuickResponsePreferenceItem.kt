package com.lanvino.common.controller.phone

import java.io.Serializable

/** A quick response, the text sent to a caller instead of answering; [isDefault] for one the app brings. */
class QuickResponsePreferenceItem(val text: String, val isDefault: Boolean) : Serializable
