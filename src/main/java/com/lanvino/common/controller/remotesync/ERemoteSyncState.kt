package com.lanvino.common.controller.remotesync

/** The state of a remote sync connection, in the order of the SDK's connection state values. */
enum class ERemoteSyncState { Disconnected, Connecting, Connected, Failed }
