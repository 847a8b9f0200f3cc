package com.lanvino.common.uiframework.theme

/** The theme in effect. */
enum class ETheme { Light, Dark }
