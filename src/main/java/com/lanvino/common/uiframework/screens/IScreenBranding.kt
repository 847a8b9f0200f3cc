package com.lanvino.common.uiframework.screens

/** What an activity tells its screen manager about the branding of the screens it hosts. */
interface IScreenBranding
