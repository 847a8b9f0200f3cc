package com.lanvino.common.controller.contacts.buddy

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lanvino.common.controller.contacts.FormattedContactNames
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.branding.EAccountType

/** A roster entry of an XMPP account (or the account itself, as its own vCard), reached from that account. */
class XmppBuddy(
    val key: XmppChatParticipantKey,
    accountUserAtDomain: String,
    /** The name the roster gives it. */
    val rosterName: String,
    presence: BuddyPresence,
    var vCard: VCard = VCard(),
    /** The roster groups it is filed under. */
    val groups: List<String> = emptyList(),
) : Buddy(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountUserAtDomain, key.jid.rawValue), names(rosterName, vCard, key), presence) {

    class VCard(val formattedName: String = "", val nickname: String = "", val softphone: String = "", val phoneList: List<String> = emptyList(),
                val photo: ByteArray? = null)

    /** The vCard's picture; null when it has none. */
    val avatarIcon: Bitmap? get() = vCard.photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** The names again, after the vCard changed. */
    fun updateNames() {
        formattedNames = names(rosterName, vCard, key)
    }

    override fun toString() = "XmppBuddy(${key.jid}, ${presence.status})"

    private companion object {
        /** The vCard's name, else the roster's, else the address. */
        fun names(rosterName: String, vCard: VCard, key: XmppChatParticipantKey): FormattedContactNames {
            val name = vCard.formattedName.ifBlank { rosterName.ifBlank { key.jid.rawValue } }
            return FormattedContactNames(name, name, name.lowercase())
        }
    }
}
