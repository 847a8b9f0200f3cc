/*
 * Feeds XsiParser small XSI documents and checks what it keeps: repeated elements become separate
 * list items, and elements in another namespace or outside their parent are ignored. Non-ASCII
 * text survives, and malformed input throws. Runs under Robolectric, where ShadowXml supplies the
 * namespace-aware SAX reader.
 */
package com.lanvino.common.util.broadworks.xml

import com.lanvino.common.util.broadworks.`object`.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XsiParserTest {

    @Test
    fun repeatedElementsAreCopiedNamespacesMatchAndTextIsUtf8() {
        val anywhere = XsiParser.parseBroadWorksAnywhere("""<?xml version="1.0" encoding="UTF-8"?>
            <BroadWorksAnywhere xmlns="http://schema.broadsoft.com/xsi" xmlns:o="urn:other">
              <alertAllLocationsForClickToDialCalls>TRUE</alertAllLocationsForClickToDialCalls>
              <locations>
                <location><phoneNumber>100</phoneNumber><description>Büro</description><active>true</active></location>
                <location><phoneNumber>200</phoneNumber><description>Home</description><o:description>ignored</o:description><active>1</active></location>
              </locations>
              <location><phoneNumber>300</phoneNumber></location>
            </BroadWorksAnywhere>""")
        assertEquals(true, anywhere.alertAllLocationsForClickToDialCalls)
        // Only the two location elements inside locations are listed, and the stray third one is
        // dropped. "Home" stays although an o:description follows it. active "1" reads as false,
        // while "TRUE" for the flag read as true.
        assertEquals(listOf(Location("", "100", "Büro", true), Location("", "200", "Home", false)), anywhere.locations!!.locationList)

        val enterprise = XsiParser.parseEnterprise("""<Enterprise xmlns="http://schema.broadsoft.com/xsi"><startIndex>1</startIndex>
            <enterpriseDirectory><directoryDetails><userId>u1</userId><mobileNumber>1</mobileNumber>
            <additionalDetails><mobileNumber>555</mobileNumber></additionalDetails></directoryDetails></enterpriseDirectory></Enterprise>""")
        // The mobile number is 555 from additionalDetails, not the 1 given directly in
        // directoryDetails.
        assertEquals("u1" to "555", enterprise.enterpriseDirectory!!.broadworksContactList.single().let { it.userId to it.mobileNumber })
        val twoContacts = XsiParser.parseEnterprise("""<Enterprise xmlns="http://schema.broadsoft.com/xsi"><startIndex>1</startIndex><enterpriseDirectory>
            <directoryDetails><userId>u1</userId><additionalDetails><mobileNumber>555</mobileNumber></additionalDetails></directoryDetails>
            <directoryDetails><userId>u2</userId></directoryDetails></enterpriseDirectory></Enterprise>""")
        // u2 has no mobile number and gets an empty one rather than the 555 of u1, so nothing
        // carries over between repeated entries.
        assertEquals(listOf("u1" to "555", "u2" to ""), twoContacts.enterpriseDirectory!!.broadworksContactList.map { it.userId to it.mobileNumber })

        // Without the XSI default namespace the root does not match, and parsing throws.
        assertThrows(Exception::class.java) { XsiParser.parseDoNotDisturb("""<DoNotDisturb><active>true</active></DoNotDisturb>""") }
        assertThrows(NumberFormatException::class.java) {
            // A non-numeric startIndex surfaces as NumberFormatException.
            XsiParser.parseEnhancedCallLogs("""<EnhancedCallLogs xmlns="http://schema.broadsoft.com/xsi"><startIndex>1a</startIndex></EnhancedCallLogs>""")
        }
    }
}
