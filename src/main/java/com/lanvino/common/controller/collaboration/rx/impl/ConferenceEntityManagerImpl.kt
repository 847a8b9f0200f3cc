package com.lanvino.common.controller.collaboration.rx.impl

import android.content.Context
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import java.net.URI

/**
 * Makes the conferences and VCCS accounts, and the accounts a conference needs. The user's own conference is on the
 * VCCS server the setting VccsUrl names, where the user logs in with the provisioning user name and password; a
 * conference on another server, or with no user name, is joined as a guest. Either way the user is named as the
 * primary account is. The SDK's SIP accounts come with the app's accounts, so [sipAccountApi] and [sipPhone] are not
 * needed here.
 */
class ConferenceEntityManagerImpl(
    private val context: Context,
    private val settings: Settings,
    private val accounts: IAccounts,
    @Suppress("UNUSED_PARAMETER") sipAccountApi: SipAccountApi,
    @Suppress("UNUSED_PARAMETER") sipPhone: () -> SipPhone
) {
    private val ownServer get() = settings.getStr(ESetting.VccsUrl).orEmpty()
    private val userName get() = settings.getStr(ESetting.ProvisioningUsername).orEmpty()

    fun findPrimaryAccount(): Account? = accounts.primaryAccount

    /** The conference of a join link; without one, the user's own conference. */
    fun createConference(link: LinkInfo?): SimpleVccsConference {
        if (link == null) return SimpleVccsConference(ownServer, "", false, displayName())
        val server = link.crackResult.outWebSocketURL
        val guest = userName.isEmpty() || host(server) != host(ownServer)
        return SimpleVccsConference(server, link.crackResult.outSubscriptionCode, guest, displayName())
    }

    /** The VCCS account for [conference] (null: the user's own conference). */
    fun createCollabAccount(conference: SimpleVccsConference?): SimpleVccsAccount {
        val guest = conference?.isGuestAccess == true
        return SimpleVccsAccount(
            conference?.webSocketURL ?: ownServer,
            if (guest) "" else userName,
            if (guest) "" else settings.getStr(ESetting.ProvisioningPassword).orEmpty(),
            displayName()
        )
    }

    fun createSubscriptionRequest(account: Int, bridgeSip: String, subscriptionCode: String, pin: String, role: Int, locale: String) =
        Pair(account, VccsConference.SubscribeRequest().also {
            it.bridge = bridgeSip
            it.subscriptionCode = subscriptionCode
            it.pin = pin
            it.role = role
            it.locale = locale
        })

    /** A temporary SIP account with the credentials the server gave, enabled, to dial the bridge: its id, or null. */
    fun createDirectSipAccount(provisioning: VccsConference.SIPProvisioning): Int? {
        val template = AccountTemplate("Direct VCCS", settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip))
        template[EAccountSetting.AccountName] = CollaborationController.COLLAB_ACCOUNT_NAME
        template[EAccountSetting.DisplayName] = provisioning.displayName
        template[EAccountSetting.UserName] = provisioning.userName
        template[EAccountSetting.Password] = provisioning.password
        template[EAccountSetting.Domain] = provisioning.domain
        val account = accounts.createTemporaryAccount(template).account ?: return null
        accounts.enableAccount(account)
        return account.id
    }

    fun removeSipAccount(id: Int) {
        accounts.getAccount(id)?.let { accounts.deleteAccount(it) }
    }

    /** The user's own XMPP account, for the chat of a conference joined as a user. */
    fun getXmppChatAccount(): Account? = accounts.getAccounts(AccountsFilter.XMPP).firstOrNull { it.isEnabled }

    private fun displayName(): String =
        findPrimaryAccount()?.getStr(EAccountSetting.DisplayName)?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.tCollab_NoName)

    private fun host(url: String) = runCatching { URI(url).host?.lowercase() }.getOrNull()
}
