/*
 * Account kinds; each EAccountSetting lists which of them it applies to.
 */
package com.lanvino.common.controller.settings.branding

enum class EAccountType {
    Sip,
    Xmpp,
    SmsApi
}
