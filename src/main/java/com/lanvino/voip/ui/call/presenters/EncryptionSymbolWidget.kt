package com.lanvino.voip.ui.call.presenters

import android.widget.ImageView
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.kotlin.collectOnStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.merge

/**
 * The lock shown while the call shown is encrypted: its account reaches its proxy over TLS (a sips: proxy, or
 * transport=tls). It follows the calls and the changes of the accounts.
 */
class EncryptionSymbolWidget(private val callsApi: ICallsApi, private val accounts: IAccounts) {
    private lateinit var symbol: ImageView

    private val accountChanges = callbackFlow {
        val observer = IAccountsChangeObserver { trySend(Unit) }
        accounts.attachChangeObserver(observer)
        awaitClose { accounts.detachChangeObserver(observer) }
    }

    fun onCreate(view: ImageView) {
        symbol = view
    }

    fun onStart(scope: CoroutineScope) = collectOnStart(merge(callsApi.changes(), accountChanges), scope) {
        symbol.show(TLS.containsMatchIn(callsApi.mostImportantCall?.account?.getStr(EAccountSetting.OutProxy).orEmpty()))
    }

    private companion object {
        val TLS = Regex("^sips:|;transport=tls", RegexOption.IGNORE_CASE)
    }
}
