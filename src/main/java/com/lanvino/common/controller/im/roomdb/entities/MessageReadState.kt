package com.lanvino.common.controller.im.roomdb.entities

/** SWIPED: still unread, but its notification was dismissed. */
enum class MessageReadState { UNREAD, SWIPED, READ }
