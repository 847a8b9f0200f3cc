/*
 * Process-wide mutable flag, false by default, that marks a test run.
 */
package com.lanvino.common.util

object AndroidTestConfig {
    var inTests: Boolean = false
}
