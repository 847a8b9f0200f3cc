package com.lanvino.common.controller.im.v2

/** An XMPP address as user@domain[/resource], compared without case. */
class Jid private constructor(private val value: String) {
    /** The bare address, without the resource. */
    fun getUserAtDomain(): String = value.substringBefore('/')

    override fun equals(other: Any?) = other is Jid && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = value

    companion object {
        @JvmStatic fun fromString(jid: String): Jid = Jid(jid.trim().removePrefix("xmpp:").lowercase())
    }
}
