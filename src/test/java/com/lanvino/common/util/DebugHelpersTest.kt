/*
 * Checks that dumpToString pads each field name to twelve characters, then writes its value, with
 * list elements on separate lines.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Test

class DebugHelpersTest {
    private class Item(val name: String, val tags: List<String>)

    @Test
    fun dumpListsFieldsAndValues() {
        assertEquals("\nname        : box\ntags        : red\nblue\n", dumpToString(Item("box", listOf("red", "blue"))))
    }
}
