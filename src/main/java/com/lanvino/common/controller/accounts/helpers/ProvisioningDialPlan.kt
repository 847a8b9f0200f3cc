package com.lanvino.common.controller.accounts.helpers

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

/**
 * A dial plan as provisioned in an account's ProvisioningDialPlan setting: rules separated by ';', each
 * "match,remove,add[,t]". A number that the regular expression match matches as a whole loses its first remove
 * characters and gets add in front; "t" marks a rule that dials by itself after a pause in typing (useTimer). The
 * first matching rule applies.
 */
class ProvisioningDialPlan(plan: String?) {

    /** The rules of all these accounts' plans, in account order. */
    constructor(accounts: List<Account>) : this(accounts.joinToString(";") { it.getStr(EAccountSetting.ProvisioningDialPlan).orEmpty() })

    class Number(val number: String, val useTimer: Boolean)

    /** The transformed number, if a rule matched. */
    class Result(private val number: Number?) {
        val hasValue: Boolean get() = number != null
        val value: Number get() = number!!
    }

    private class Rule(val match: Regex, val remove: Int, val add: String, val useTimer: Boolean)

    private val rules: List<Rule> = plan.orEmpty().split(';').mapNotNull { text ->
        val fields = text.split(',').map { it.trim() }
        val remove = fields.getOrElse(1) { "" }.ifEmpty { "0" }.toIntOrNull()
        val match = fields[0].takeIf { it.isNotEmpty() }?.let { runCatching { Regex(it) }.getOrNull() }
        if (match == null || remove == null) null
        else Rule(match, remove, fields.getOrElse(2) { "" }, fields.getOrNull(3).equals("t", ignoreCase = true))
    }

    fun apply(number: String): Result {
        val rule = rules.firstOrNull { it.match.matches(number) } ?: return Result(null)
        return Result(Number(rule.add + number.drop(rule.remove), rule.useTimer))
    }

    /** The number as the first matching rule makes it, or unchanged. */
    fun getTransformedNumber(number: String): String = apply(number).let { if (it.hasValue) it.value.number else number }
}
