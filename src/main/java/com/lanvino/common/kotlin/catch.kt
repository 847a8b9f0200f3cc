package com.lanvino.common.kotlin

import com.lanvino.common.util.Log

/** Runs [block]; if it throws, the exception is logged and the result is null. */
inline fun <T> catch(block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    Log.fail("catch", e)
    null
}

/** [catch] for blocks that give no result. */
inline fun catch_(block: () -> Unit) {
    catch(block)
}
