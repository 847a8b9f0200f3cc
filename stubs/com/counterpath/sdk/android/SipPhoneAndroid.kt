// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk.android

import android.content.Context
import com.counterpath.sdk.SipPhone

/** The phone as the app creates it, with its Android context. */
class SipPhoneAndroid(context: Context) : SipPhone() {
    val context: Context = context.applicationContext ?: context
}
