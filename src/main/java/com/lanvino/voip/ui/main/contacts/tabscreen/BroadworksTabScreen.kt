/*
 * Shows the BroadWorks directory as a contacts tab: each search text is sent to the directory, and
 * each entry becomes a row that opens the contact display with its numbers.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList

/** The BroadWorks tab: the enterprise directory, as the directory finds the search text in names and numbers. */
class BroadworksTabScreen : ContactListTabScreen<BroadworksTabPresenter>() {
    override fun getPresenterClass() = BroadworksTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tDirectory)

    override val rowOpens = EMainScreenList.CONTACT_DISPLAY
}

class BroadworksTabPresenter : ContactListTabPresenter() {
    override val rows = search.map { query -> BriaGraph.broadWorksModule!!.getDirectoryDataList(query).map {
        val name = "${it.firstName} ${it.lastName}"
        // Empty number, extension or mobile values are dropped, so an entry with only an extension
        // opens with a single number.
        ContactTabRow(name, bundle = ContactDisplayScreen.bundleForNumbers(name, listOf(it.number, it.extension, it.mobileNumber).filter(String::isNotEmpty)))
    } }
}
