package com.lanvino.common.controller.contacts.local

/** An address-book contact; [ringToneUri] is its own ringtone ("" for the default), [photoUri] its picture (null for none). */
data class Contact(val id: String, val displayName: String, val ringToneUri: String = "", val photoUri: String? = null)
