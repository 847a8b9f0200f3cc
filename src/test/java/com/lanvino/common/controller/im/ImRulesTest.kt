/*
 * Checks pure parsing and state rules of the chat layer with no phone or accounts. It covers bare
 * JID normalisation, server address parsing, participant key sets, room invite links, truncation
 * that keeps characters whole, file share metadata and the read transitions of stored messages.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.common.xmpp.BareJid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImRulesTest {
    @Test
    fun addressesKeysInvitesLinksAndStatuses() {
        // The scheme and resource are stripped and the address is lowercased. A bare name with no
        // domain gives null.
        assertEquals("bob@example.com", BareJid.from("xmpp:Bob@Example.com/phone")!!.rawValue)
        assertNull(BareJid.from("bob"))
        assertEquals(Server("sip.example.com", 5060), Server.tryCreateFromString("SIP.example.com:5060"))
        assertNull(Server.tryCreateFromString("host:port"))
        // Duplicates collapse, and the entry whose remote address equals the local one
        // (ann@x|ann@x) is dropped by removeSelf, leaving a single bob key.
        assertEquals(setOf("Xmpp|ann@x|bob@x"), ParticipantsSet("Xmpp|ann@x|bob@x,Xmpp|ann@x|ann@x,Xmpp|ann@x|bob@x").removeSelf().setOfBuddyKeys)
        assertEquals("room@conf.x" to "Lobby", ImHelper.parseRoomInvite("xmpp:room@conf.x?join;name=Lobby"))
        // An invite must be the whole string, so leading text makes it unparsable.
        assertNull(ImHelper.parseRoomInvite("see xmpp:room@conf.x?join"))
        // The emoji is one surrogate pair, and a limit of 3 would split it after "ab", so it is
        // dropped whole.
        assertEquals("ab", SdkStringCutter.truncate("ab\uD83D\uDE00", 3))

        // Percent-encoded query values are decoded. A link with no name gives null.
        val upload = FileUpload.tryParseMetadata("cp-file-share://?name=a%20b.png&uri=file%3A%2Ftmp%2Fa")!!
        assertEquals(FileUpload.Metadata("a b.png", "file:/tmp/a"), upload)
        assertNull(FileUpload.tryParseMetadata("cp-file-share://?uri=x"))

        val offer = InstantMessageData(1, "x", ImStatusData.INCOMING_FT_UNREAD, "f", 0)
        // Reading an incoming transfer that is still unread moves it to INCOMING_FT_OFFERED and
        // marks it read, and it is still a transfer.
        offer.markRead()
        assertEquals(listOf(ImStatusData.INCOMING_FT_OFFERED, true, true), listOf(offer.status, offer.isRead, isTransfer(offer)))
        assertTrue(InstantMessageData(1, "y", ImStatusData.INCOMING_UNREAD, "t", 0).apply { markRead() }.isRead)
    }
}
