/*
 * Maps the app's seven presence statuses to the SIP and XMPP SDK values and back. Going out,
 * several statuses fold into one SDK value, so a round trip can change the status. For example,
 * Busy sent over XMPP comes back as DoNotDisturb, and AppearOffline or Unknown come back as
 * Offline over either protocol.
 */
package com.lanvino.common.controller.presence

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.counterpath.sdk.SipPresenceApi
import com.counterpath.sdk.XmppAccount
import com.lanvino.common.R

/**
 * A presence status with its icon and name. Ordered from least to most reachable, so sorting by status puts the
 * most reachable last.
 */
enum class EPresenceStatus(@DrawableRes val iconResourceId: Int, @StringRes val stringResource: Int) {
    /**
     * Declaration order is the sort order, so reordering these entries changes how lists sorted by
     * status come out.
     */
    Unknown(R.drawable.new_ic_presence_unknown, R.string.tPresenceUnknown),
    Offline(R.drawable.ic_presence_offline, R.string.tPresenceOffline),
    /** Seen by others as Offline. */
    AppearOffline(R.drawable.ic_presence_offline, R.string.tPresenceAppearOffline),
    DoNotDisturb(R.drawable.ic_presence_busy, R.string.tPresenceDoNotDisturb),
    Busy(R.drawable.ic_presence_busy, R.string.tPresenceBusy),
    Away(R.drawable.ic_presence_away, R.string.tPresenceAway),
    Available(R.drawable.ic_presence_available, R.string.tPresenceAvailable);

    fun getString(context: Context): String = context.getString(stringResource)

    internal fun toSip() = when (this) {
        Available -> SipPresenceApi.Status.Available
        Away -> SipPresenceApi.Status.Away
        DoNotDisturb, Busy -> SipPresenceApi.Status.Busy
        Unknown, Offline, AppearOffline -> SipPresenceApi.Status.Offline
    }

    internal fun toXmpp() = when (this) {
        Available -> XmppAccount.PRESENCE_AVAILABLE
        Away -> XmppAccount.PRESENCE_AWAY
        DoNotDisturb, Busy -> XmppAccount.PRESENCE_DND
        Unknown, Offline, AppearOffline -> XmppAccount.PRESENCE_OFFLINE
    }

    companion object {
        /**
         * The when has no else, so as an expression it must name every SDK status.
         */
        internal fun fromSip(status: SipPresenceApi.Status) = when (status) {
            SipPresenceApi.Status.Available -> Available
            SipPresenceApi.Status.Away -> Away
            SipPresenceApi.Status.Busy -> Busy
            SipPresenceApi.Status.Offline -> Offline
        }

        /**
         * Takes a plain Int, so it needs the else branch: any value other than the four SDK
         * constants gives Unknown.
         */
        internal fun fromXmpp(status: Int) = when (status) {
            XmppAccount.PRESENCE_AVAILABLE -> Available
            XmppAccount.PRESENCE_AWAY -> Away
            XmppAccount.PRESENCE_DND -> DoNotDisturb
            XmppAccount.PRESENCE_OFFLINE -> Offline
            else -> Unknown
        }
    }
}
