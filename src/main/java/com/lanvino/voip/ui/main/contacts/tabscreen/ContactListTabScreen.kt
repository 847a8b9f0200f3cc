package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.ui.onClick
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.shared.AvatarNameViewHolder
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/**
 * A row of a contacts tab: a name with its avatar and presence icon, or ([header]) the title of a group of rows; a tap
 * opens the tab's [ContactListTabScreen.rowOpens] screen with [bundle].
 */
class ContactTabRow(val title: String, val avatar: Avatar = Avatar.None, val presenceIcon: Int? = null, val header: Boolean = false,
                    val bundle: Bundle? = null)

/** A contacts tab's presenter: the search text the contacts screen sends, and the rows the tab shows for it. */
abstract class ContactListTabPresenter : AbstractPresenter() {
    val search: BehaviorProcessor<String> = BehaviorProcessor.createDefault("")
    abstract val rows: Flowable<List<ContactTabRow>>
}

/**
 * A tab of the contacts screen (ContactRootScreen): a list of rows, narrowed by the text searched for in the contacts
 * screen, which sends it here; a cleared or closed search shows all rows again.
 */
abstract class ContactListTabScreen<P : ContactListTabPresenter> : AbstractScreen<P, ViewBinding>() {
    protected val list: RecyclerView get() = layout.findViewById(R.id.contact_tab_list)
    private val adapter = Adapter()

    /** The screen a row opens, with its bundle; back returns to the contacts screen. */
    protected abstract val rowOpens: EMainScreenList

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding =
        inflater.inflate(R.layout.contact_tab_screen, null).let { ViewBinding { it } }

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.rows.subscribeOnStart(mStartStopDisposables) {
            adapter.rows = it
            adapter.notifyDataSetChanged()
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onNewMessage(bundle: Bundle, from: IScreenEnum?) {
        super.onNewMessage(bundle, from)
        when {
            bundle.containsKey(ContactRootScreen.SEARCH_VALUE_KEY) -> presenter.search.onNext(bundle.getString(ContactRootScreen.SEARCH_VALUE_KEY).orEmpty())
            bundle.containsKey(ContactRootScreen.SEARCH_CLEAR_KEY) || bundle.containsKey(ContactRootScreen.SEARCH_CLOSE_KEY) -> presenter.search.onNext("")
        }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rows = listOf<ContactTabRow>()

        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int) = if (rows[position].header) HEADER else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == HEADER) object : RecyclerView.ViewHolder(TextView(parent.context)) {}
            else AvatarNameViewHolder(inflateForRecycler(parent, R.layout.avatar_name_list_item))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            if (holder is AvatarNameViewHolder) {
                holder.applyTitle(row.title)
                holder.applyAvatar(row.avatar)
                holder.applyPresenceIcon(row.presenceIcon)
                holder.itemView.onClick {
                    rowOpens.parent = EMainScreenList.CONTACT_ROOT
                    coordinator.flow(row.bundle).goTo(rowOpens)
                }
            } else (holder.itemView as TextView).text = row.title
        }
    }

    private companion object {
        const val HEADER = 1
    }
}
