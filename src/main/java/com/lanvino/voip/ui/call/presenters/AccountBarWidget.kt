/*
 * Keeps a text bar in step with the calls. onCreate stores the view and colours it once from
 * ColorCallNavBar, with the text in the background's contrast colour. onStart collects the call
 * changes and rewrites the name and visibility on each signal. onCreate must run before onStart.
 */
package com.lanvino.voip.ui.call.presenters

import android.widget.TextView
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.common.uiframework.coloring.Coloring
import kotlinx.coroutines.CoroutineScope

/** The call screen's bar naming the account of the call shown; it shows only while more than one account is enabled. */
class AccountBarWidget(
    private val settings: ISettingsReader<ESetting>,
    private val accounts: IAccounts,
    private val callsApi: ICallsApi,
) {
    private lateinit var bar: TextView

    fun onCreate(view: TextView) {
        bar = view
        val color = Coloring.decodeColor(settings.getStr(ESetting.ColorCallNavBar))
        bar.setBackgroundColor(color)
        bar.setTextColor(Coloring.getContrastColor(color))
    }

    fun onStart(scope: CoroutineScope) = collectOnStart(callsApi.changes(), scope) {
        val account = callsApi.mostImportantCall?.account
        bar.text = account?.getStr(EAccountSetting.AccountName)
        // The bar shows only when there is a call with an account and at least two accounts are
        // enabled. In every other case it is taken out of the layout.
        bar.show(account != null && accounts.accounts.count { it.isEnabled } > 1)
    }
}
