package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R

/** The BroadWorks tab: the enterprise directory, as the directory finds the search text in names and numbers. */
class BroadworksTabScreen : ContactListTabScreen<BroadworksTabPresenter>() {
    override fun getPresenterClass() = BroadworksTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tDirectory)
}

class BroadworksTabPresenter : ContactListTabPresenter() {
    override val rows = search.map { query -> BriaGraph.broadWorksModule!!.getDirectoryDataList(query).map { ContactTabRow("${it.firstName} ${it.lastName}") } }
}
