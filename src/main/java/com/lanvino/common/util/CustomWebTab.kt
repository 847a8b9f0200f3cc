package com.lanvino.common.util

/**
 * A web link of the drawer menu, read from the CustomWebTabs setting (a JSON list of these). [icon] names a drawable
 * of the app; a tab shows only when [enabled].
 */
class CustomWebTab {
    var title: String? = null
    var url: String? = null
    var icon: String? = null
    var enabled: Boolean = false
}
