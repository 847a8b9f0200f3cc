/*
 * Pins the behaviour of small string helpers: SIP address handling, the Validator checks,
 * truncation, joining, camel-case splitting, emoticon injection, JSON prettifying and branded
 * resource strings.
 */
package com.lanvino.common.util

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoundationRulesTest {
    @Test
    fun addressesAndNumbers() {
        assertEquals("1001", SipAddressUtils.getUser("sip:1001@example.com"))
        // The scheme prefix is removed whatever its case, here SIPS.
        assertEquals("1001@example.com", SipAddressUtils.unSipify("SIPS:1001@example.com"))
        // Without a domain the value comes back unchanged.
        assertEquals("1001", SipAddressUtils.removeDomain("1001"))

        assertTrue(Validator.isAnonymousAddress("sip:Anonymous@example.com"))
        // The user part matches anonymous whatever its case, and the anonymous.invalid domain also
        // counts.
        assertTrue(Validator.isAnonymousAddress("unknown@anonymous.invalid"))
        assertFalse(Validator.isAnonymousAddress("anonymous"))
        // A user part that only starts with anonymous is rejected.
        assertFalse(Validator.isAnonymousAddress("sip:anonymously@example.com"))

        assertTrue(Validator.isNumeric("0123"))
        // Only digits count: a leading plus fails, and so does the empty string.
        assertFalse(Validator.isNumeric("+123"))
        assertFalse(Validator.isNumeric(""))
        // Plus, spaces, brackets, dashes, commas and # are allowed; a lone plus or letters fail.
        assertTrue(Validator.isValidPhoneNumber("+1 (604) 555-0100,,1234#"))
        assertFalse(Validator.isValidPhoneNumber("+"))
        assertFalse(Validator.isValidPhoneNumber("12ab"))
        assertTrue(Validator.isValidUserName("alice.smith+1"))
        // Spaces and @ are rejected, while dots and plus are accepted.
        assertFalse(Validator.isValidUserName("alice smith"))
        assertFalse(Validator.isValidUserName("bob@example.com"))
    }

    @Test
    fun textRules() {
        assertEquals("ab", StringUtils.truncateToLength("abc", 2))
        assertNull(StringUtils.truncateToLength(null, 2))
        assertEquals("a, b", StringUtils.join(", ", arrayOf("a", "b")))
        assertEquals("Feature Video Call", Utils.Text.splitCamelCase("FeatureVideoCall"))
        // A run of capitals stays one word up to the capital that starts the next word.
        assertEquals("SIP Account 2", Utils.Text.splitCamelCase("SIPAccount 2"))
        // The first :) is replaced, while the one ending the URL is left alone.
        assertEquals("hi \uD83D\uDE42 see http://x:)", EmoticonUtils.injectEmoticons("hi :) see http://x:)"))
        // A JSON string loses its quotes, an object is indented by two spaces, and text that is
        // not JSON comes back unchanged.
        assertEquals("abc", LogUtils.prettifyJsonValue("\"abc\""))
        assertEquals("{\n  \"a\": 1\n}", LogUtils.prettifyJsonValue("{\"a\":1}"))
        assertEquals("not json {", LogUtils.prettifyJsonValue("not json {"))

        val context = RuntimeEnvironment.getApplication()
        // %PACKAGE_NAME% is replaced by the test application's package name.
        assertEquals("android.resource://com.lanvino.voip/raw/x",
            LocalString.getBrandedString(context, "android.resource://%PACKAGE_NAME%/raw/x"))
    }
}
