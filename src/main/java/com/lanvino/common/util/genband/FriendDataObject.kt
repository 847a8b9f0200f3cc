package com.lanvino.common.util.genband

/** A friend of the Genband friends service; [uniqueIdentifier] is its key there (null before it is stored). */
data class FriendDataObject(val uniqueIdentifier: String?, val name: String)
