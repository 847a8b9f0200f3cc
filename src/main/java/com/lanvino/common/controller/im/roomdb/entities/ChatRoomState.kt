package com.lanvino.common.controller.im.roomdb.entities

/** ACTIVE while the account is in the room; INACTIVE once it left (or lost) it; DESTROYED when the owner ended it. */
enum class ChatRoomState { ACTIVE, INACTIVE, DESTROYED }
