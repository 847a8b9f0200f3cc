package com.lanvino.common.controller.contacts.local.favorites

/**
 * An address-book contact the [owner] made a favorite, with the number a call goes to ([preferredAddress], null
 * until the user chose one and asked to keep it; [rememberChoice] is 1 then, else 0) and its picture.
 */
data class FavoriteDataItem(
    val contactID: Int,
    val owner: String,
    val name: String,
    val preferredAddress: String?,
    val rememberChoice: Int,
    val avatarUri: String?,
)
