/*
 * Mutable balance record; defaults are -1 and empty strings until filled.
 */
package com.lanvino.common.airtimesharing

data class AirTimeSharingData(var accountId: Int = -1, var currency: String = "", var amount: String = "", var time: String = "")
