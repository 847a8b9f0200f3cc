/*
 * The two states BackgroundOrForegroundObservable emits, starting from Background.
 */
package com.lanvino.common.modules.android

enum class BackgroundOrForegroundState { Foreground, Background }
