package com.lanvino.common.controller.remotesync

/** The items a fetch request brought, as the app's own items. */
data class FetchRangeCompleteEvent<T>(val items: List<T>)
