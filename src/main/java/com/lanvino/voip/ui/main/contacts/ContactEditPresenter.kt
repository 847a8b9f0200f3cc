package com.lanvino.voip.ui.main.contacts

/**
 * Adds or edits a contact or SIP buddy. Only the bundle it is opened with is written: the action, the kind of
 * contact (under "ContactEditPresenter.CONTACT_TYPE"), the contact ("CONTACT_ID", when editing), the number with its
 * phone type (ContactsContract's, or -999 for a SIP address), a name and the account.
 */
class ContactEditPresenter {
    enum class Action { ADD, EDIT }

    enum class ContactType { BUDDIES, CONTACTS }

    companion object {
        const val KEY_ACCOUNT_IDENTIFIER = "ContactEditPresenter.ACCOUNT_IDENTIFIER"
        const val KEY_SCREEN_ACTION = "ContactEditPresenter.SCREEN_ACTION"
        const val KEY_CONTACT_PHONE_NUMBER = "ContactEditPresenter.CONTACT_PHONE_NUMBER"
        const val KEY_PHONE_TYPE = "ContactEditPresenter.PHONE_TYPE"
        const val KEY_DISPLAY_NAME = "ContactEditPresenter.DISPLAY_NAME"
        val ACTION_ADD = Action.ADD
        val ACTION_EDIT = Action.EDIT
    }
}
