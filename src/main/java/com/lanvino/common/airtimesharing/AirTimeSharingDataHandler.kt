/*
 * A SAX handler that gathers each element's text and, at the element's end, copies the trimmed
 * text of amount, currency and time into the shared data object, which the constructor first
 * stamps with the account id.
 */
package com.lanvino.common.airtimesharing

import com.lanvino.common.controller.accounts.core.Account
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads the balance server's reply into [data] for [account]:
 * `<balance><amount>12.50</amount><currency>EUR</currency><time>2026-01-01T10:00:00Z</time></balance>`.
 * Elements it does not know are skipped; the values are trimmed.
 */
class AirTimeSharingDataHandler(private val data: AirTimeSharingData, account: Account) : DefaultHandler() {
    private val text = StringBuilder()

    init {
        data.accountId = account.id
    }

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        // The buffer is reset at every opening tag, so it holds only the text since the last
        // start; characters may arrive in several chunks, which is why they are appended.
        text.setLength(0)
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        text.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        val value = text.toString().trim()
        when (qName) {
            "amount" -> data.amount = value
            "currency" -> data.currency = value
            "time" -> data.time = value
        }
    }
}
