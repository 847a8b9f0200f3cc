package com.lanvino.voip

import com.lanvino.common.uiframework.screens.IScreenBranding

/** The branding of each activity's screens. */
enum class EScreenBranding : IScreenBranding { Main, Call, Wizard }
