package com.lanvino.common.controller.contacts.local

/** An address-book contact; [ringToneUri] is its own ringtone ("" for the default). */
data class Contact(val id: String, val displayName: String, val ringToneUri: String = "")
