/*
 * Shows a list of accounts so one can be picked, and returns the pick as a result object. onCreate
 * reads the filter and the checked id from the screen's bundle, asks the account store for the
 * matching accounts once, and gives them to an adapter. The list does not change while the screen
 * is shown. Each row shows the account's name, a status icon and a mark on the checked one, and
 * its click dismisses the screen with the tapped account.
 */
package com.lanvino.voip.ui.main.settings.accountselect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.databinding.AccountSelectListItemV2Binding
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.shared.getAccountStatusIconForToolbar

/**
 * Chooses an account, shown for a result: the accounts of the filter given as "ACCOUNT_FILTER" (all SIP accounts when
 * none), the one with the id "ACCOUNT_ID" checked. A tap answers a [Result] with that account.
 */
class AccountSelectScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {

    class Result(val account: Account)

    enum class FilterType { FILTER_SIP_ACTIVE }

    override fun getPresenterClass() = AbstractPresenter::class.java

    override fun getTitle(): String = getString(R.string.tAccChooserDialog)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        // The screen's whole layout is this list; onCreate casts layout back to RecyclerView to
        // set its adapter.
        val list = RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }
        return ViewBinding { list }
    }

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        // No bundle, or no filter in it, gives null and so all SIP accounts; FILTER_SIP_ACTIVE
        // narrows the list to active ones.
        val filter = when (data?.getSerializable(KEY_FILTER) as FilterType?) {
            FilterType.FILTER_SIP_ACTIVE -> AccountsFilter.ACTIVE_SIP
            null -> AccountsFilter.SIP
        }
        // A missing bundle or id gives -1, and only an account whose id equals checkedId is
        // marked.
        val checkedId = data?.getInt(KEY_ID, -1) ?: -1
        (layout as RecyclerView).adapter = Adapter(BriaGraph.accounts.getAccounts(filter), checkedId) { dismissWithObjectResult(Result(it)) }
    }

    private class Adapter(val accounts: List<Account>, val checkedId: Int, val onPick: (Account) -> Unit) :
        RecyclerView.Adapter<Adapter.Holder>() {

        class Holder(val binding: AccountSelectListItemV2Binding) : RecyclerView.ViewHolder(binding.root)

        override fun getItemCount() = accounts.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(AccountSelectListItemV2Binding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val account = accounts[position]
            holder.binding.accountSelectListItemName.text = account.getStr(EAccountSetting.AccountName)
            // The icon helper is given data whose list and chosen account are both this one
            // account.
            holder.binding.accountSelectListItemStatusMainIcon.setImageResource(
                getAccountStatusIconForToolbar(AccountsFlowable.Data(listOf(account), account)))
            // INVISIBLE, not GONE, keeps the mark's space so every row's name lines up.
            holder.binding.accountSelectListSelectedIndicator.visibility = if (account.id == checkedId) View.VISIBLE else View.INVISIBLE
            // The listener is set on each bind, so a recycled row picks the account now at its
            // position.
            holder.binding.root.onClick { onPick(account) }
        }
    }

    private companion object {
        const val KEY_FILTER = "ACCOUNT_FILTER"
        const val KEY_ID = "ACCOUNT_ID"
    }
}
