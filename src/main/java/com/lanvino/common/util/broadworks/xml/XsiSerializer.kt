/*
 * Each serialize overload turns one service object into a request body string by passing its root
 * name and a block to document. document opens a new serializer over a StringWriter, makes the xsi
 * namespace the default, opens the root and runs the block with the serializer as receiver, then
 * closes the root and the document. Inside the block, element writes one leaf; nested groups are
 * opened and closed by hand, and a null nested object writes nothing.
 */
package com.lanvino.common.util.broadworks.xml

import android.util.Xml
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.common.util.broadworks.xml.XsiNames.XSI_NAMESPACE
import org.xmlpull.v1.XmlSerializer
import java.io.StringWriter

/**
 * Writes the XSI request bodies of the service documents: the root in the xsi namespace, one child element per
 * field, with the element names XsiParser reads.
 */
object XsiSerializer {

    /** Only the alert flag: the locations are added and removed through their own paths. */
    fun serialize(item: BroadWorksAnywhere) = document("BroadWorksAnywhere") {
        // The Boolean is written through toString, giving "true" or "false".
        element("alertAllLocationsForClickToDialCalls", item.alertAllLocationsForClickToDialCalls)
    }

    fun serialize(item: BroadWorksAnywhereLocation) = document("BroadWorksAnywhereLocation") {
        element("phoneNumber", item.phoneNumber)
        element("description", item.description)
        element("active", item.active)
        element("outboundAlternateNumber", item.outboundAlternateNumber)
        element("broadworksCallControl", item.broadworksCallControl)
        element("useDiversionInhibitor", item.useDiversionInhibitor)
        element("answerConfirmationRequired", item.answerConfirmationRequired)
        // A null criteriaActivation leaves the group out entirely instead of sending it empty.
        item.criteriaActivation?.let {
            // Nested tags use the same namespace, so they inherit the default prefix and need no
            // declaration of their own.
            startTag(XSI_NAMESPACE, "criteriaActivation")
            element("criteriaName", it.criteriaName)
            element("active", it.active)
            element("uri", it.uri)
            endTag(XSI_NAMESPACE, "criteriaActivation")
        }
    }

    /**
     * With active true, number "5550100" and no splash, this writes
     * <active>true</active><forwardToPhoneNumber>5550100</forwardToPhoneNumber><ringSplash>false</ringSplash>
     * inside the root.
     */
    fun serialize(item: CallForwardingAlways) = document("CallForwardingAlways") {
        element("active", item.active)
        element("forwardToPhoneNumber", item.forwardToPhoneNumber)
        element("ringSplash", item.ringSplash)
    }

    fun serialize(item: CallForwardingBusy) = document("CallForwardingBusy") {
        element("active", item.active)
        element("forwardToPhoneNumber", item.forwardToPhoneNumber)
    }

    fun serialize(item: CallForwardingNoAnswer) = document("CallForwardingNoAnswer") {
        element("active", item.active)
        element("forwardToPhoneNumber", item.forwardToPhoneNumber)
        // numberOfRings is text and is sent as it stands, with no numeric check here.
        element("numberOfRings", item.numberOfRings)
    }

    fun serialize(item: DoNotDisturb) = document("DoNotDisturb") {
        element("active", item.active)
        element("ringSplash", item.ringSplash)
    }

    fun serialize(item: RemoteOffice) = document("RemoteOffice") {
        element("active", item.active)
        element("remoteOfficeNumber", item.remoteOfficeNumber)
    }

    /** The whole list of simultaneous-ring locations is written: the server replaces its list with it. */
    fun serialize(item: SimultaneousRingPersonal) = document("SimultaneousRingPersonal") {
        element("active", item.active)
        element("incomingCalls", item.incomingCalls)
        // A null group is left out; an empty list still writes the simRingLocations wrapper, with
        // no locations inside.
        item.simRingLocations?.let {
            startTag(XSI_NAMESPACE, "simRingLocations")
            it.simRinglocationList.forEach { location ->
                startTag(XSI_NAMESPACE, "simRingLocation")
                element("address", location.address)
                element("answerConfirmationRequired", location.answerConfirmationRequired)
                endTag(XSI_NAMESPACE, "simRingLocation")
            }
            endTag(XSI_NAMESPACE, "simRingLocations")
        }
    }

    /**
     * Each call makes a new serializer and writer, so calls share no output.
     */
    private fun document(root: String, children: XmlSerializer.() -> Unit): String {
        val writer = StringWriter()
        Xml.newSerializer().apply {
            setOutput(writer)
            // Writes the XML declaration naming UTF-8; the null standalone flag leaves that
            // attribute out.
            startDocument("UTF-8", null)
            // The prefix must be bound before the root tag opens, so the xmlns declaration lands
            // on the root and every element below it is written without a prefix.
            setPrefix("", XSI_NAMESPACE)
            startTag(XSI_NAMESPACE, root)
            children()
            endTag(XSI_NAMESPACE, root)
            // endDocument closes any tags still open and flushes, so the writer holds the whole
            // text only after it.
            endDocument()
        }
        return writer.toString()
    }

    private fun XmlSerializer.element(name: String, value: Any) {
        startTag(XSI_NAMESPACE, name)
        // text escapes markup characters, so a description containing & or < is sent as a valid
        // entity.
        text(value.toString())
        endTag(XSI_NAMESPACE, name)
    }
}
