package com.lanvino.common.controller.contacts.local

/** An address-book contact. */
data class Contact(val id: String, val displayName: String)
