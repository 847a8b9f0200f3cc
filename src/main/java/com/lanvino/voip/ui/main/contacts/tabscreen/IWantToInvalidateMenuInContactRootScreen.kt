package com.lanvino.voip.ui.main.contacts.tabscreen

import io.reactivex.Flowable

/** A tab screen whose menu items change: the contacts screen redraws its menu on each [invalidationTrigger]. */
interface IWantToInvalidateMenuInContactRootScreen {
    val invalidationTrigger: Flowable<Unit>
}
