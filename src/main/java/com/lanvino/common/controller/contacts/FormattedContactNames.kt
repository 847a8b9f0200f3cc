package com.lanvino.common.controller.contacts

/** A name as shown, as shown with the part it sorts by marked, and as sorted. */
data class FormattedContactNames(
    val nameForDisplay: String,
    val nameForDisplayAndSignifySortOrder: CharSequence,
    val nameForSorting: String
)
