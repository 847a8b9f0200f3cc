package com.lanvino.common.util.broadworks.xml

import android.sax.Element
import android.sax.RootElement
import android.util.Xml
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.CallLogsEntry
import com.lanvino.common.util.broadworks.`object`.CriteriaActivation
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogsEntry
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.EnterpriseDirectory
import com.lanvino.common.util.broadworks.`object`.Entry
import com.lanvino.common.util.broadworks.`object`.ErrorInfo
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.`object`.Locations
import com.lanvino.common.util.broadworks.`object`.Personal
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimRingLocation
import com.lanvino.common.util.broadworks.`object`.SimRingLocations
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal

/**
 * This object builds upon the functionality of the android.sax package, which is an alternative to DOM
 *
 * Each parser takes a response from the server as a string and parses out its data
 */
object XsiParser {

    /**
     * Parser for an entire AvailableXsiServices response.  Takes the top level tag which is
     * Services, loops over the service tags, and parses the name and uri of each service.
     *
     * @param stringServices String formatted AvailableXsiServices object
     * @return ArrayList of Service objects
     */
    fun parseAvailableServices(stringServices: String): ArrayList<Service> {
        // List to hold all Service objects, will be added to once a Service is closed
        val services = ArrayList<Service>()

        // Build the object
        val service = Service()

        // Root element of the response is Services in the xsi namespace
        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "Services")
        // Unit of namespace for a single service so anything under service will use this
        val itemElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "service")

        // Parse out string values for different elements
        itemElem.getChild("http://schema.broadsoft.com/xsi", "name").setEndTextElementListener { body -> service.name = body }
        // getChild matches only direct children in the xsi namespace. The single service object is
        // overwritten by each service element and copied when that element closes.
        itemElem.getChild("http://schema.broadsoft.com/xsi", "uri").setEndTextElementListener { body -> service.uri = body }

        // At the end of each service element a copy of the current service held in the local variable
        // is added to the Services list
        itemElem.setEndElementListener { services.add(service.copy()) }

        // Get contentHandler reference for underlying SAX parsing to simplify the following line
        val contentHandler = rootElem.contentHandler
        // Parse the input
        Xml.parse(stringServices.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        // Services are in document order; the list is empty when the response has no service
        // elements.
        return services
    }

    /**
     * Parser for BroadWorksAnywhere service which has a Locations container with one or more
     * Location children. Loops and appropriately parses the data for each item.  The Locations
     * container installed is being added to so that parsing can resume at that container
     *
     * BroadWorksAnywhere {
     *   boolean alertAllLocationsForClickToDialCalls
     *   Locations {
     *     ArrayList<Location> {
     *       String locationUri, phoneNumber, description
     *       boolean active
     *     }
     *   }
     * }
     *
     * @param stringBroadWorksAnywhere String formatted BroadWorksAnywhere object
     * @return BroadWorksAnywhere Object
     */
    fun parseBroadWorksAnywhere(stringBroadWorksAnywhere: String): BroadWorksAnywhere {
        // Every call builds its own elements and result objects, so calls share no state.
        val broadWorksAnywhere = BroadWorksAnywhere()

        // RootElement throws during parsing when the document's root is not BroadWorksAnywhere in
        // the xsi namespace, so passing another response type here fails instead of returning an
        // empty object.
        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "BroadWorksAnywhere")
        // toBoolean is true only for "true" in any letter case, so "TRUE" gives true, while "1",
        // "yes" or an empty element give false.
        rootElem.getChild("http://schema.broadsoft.com/xsi", "alertAllLocationsForClickToDialCalls").setEndTextElementListener { body -> broadWorksAnywhere.alertAllLocationsForClickToDialCalls = body.toBoolean() }

        // The container is attached before parsing, so the result always holds a Locations object;
        // when there are no location elements its list stays empty.
        val locations = Locations()
        broadWorksAnywhere.locations = locations
        // getChild matches only direct children in the same namespace, so a location element that
        // is not inside locations is ignored.
        val locationsElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "locations")

        var location = Location()
        val locationsItem = locationsElem.getChild("http://schema.broadsoft.com/xsi", "location")
        locationsItem.setStartElementListener { location = Location() }

        locationsItem.getChild("http://schema.broadsoft.com/xsi", "locationUri").setEndTextElementListener { body -> location.locationUri = body }
        locationsItem.getChild("http://schema.broadsoft.com/xsi", "phoneNumber").setEndTextElementListener { body -> location.phoneNumber = body }
        locationsItem.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener { body -> location.active = body.toBoolean() }
        locationsItem.getChild("http://schema.broadsoft.com/xsi", "description").setEndTextElementListener { body -> location.description = body }

        // A fresh location object is made when each location element starts, and copied when the
        // element closes, so a field missing from one location is not taken from the one before.
        locationsItem.setEndElementListener { locations.locationList.add(location.copy()) }

        val contentHandler = rootElem.contentHandler
        // Listeners fire only during this call, so every getChild and listener above must be
        // registered before it. byteInputStream encodes the string as UTF-8, so
        // XsiNames.XML_ENCODING has to name UTF-8 or non-ASCII text, such as a location
        // description with accents, is decoded wrongly. Malformed XML makes this call throw, and
        // the method throws with it.
        Xml.parse(stringBroadWorksAnywhere.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return broadWorksAnywhere
    }

    /**
     * Parser for BroadWorksAnywhereLocation service which has one CriteriaActivation child.
     *
     * @param stringBroadWorksAnywhereLocation String formatted BroadWorksAnywhereLocation object
     * @return BroadWorksAnywhereLocation Object
     */
    fun parseBroadWorksAnywhereLocation(stringBroadWorksAnywhereLocation: String): BroadWorksAnywhereLocation {
        val location = BroadWorksAnywhereLocation()

        // A root other than BroadWorksAnywhereLocation in the xsi namespace makes the parse throw.
        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "BroadWorksAnywhereLocation")
        rootElem.getChild("http://schema.broadsoft.com/xsi", "phoneNumber").setEndTextElementListener { body -> location.phoneNumber = body }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "description").setEndTextElementListener { body -> location.description = body }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener { body -> location.active = body.toBoolean() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "outboundAlternateNumber").setEndTextElementListener { body -> location.outboundAlternateNumber = body }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "broadworksCallControl").setEndTextElementListener { body -> location.broadworksCallControl = body.toBoolean() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "useDiversionInhibitor").setEndTextElementListener { body -> location.useDiversionInhibitor = body.toBoolean() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "answerConfirmationRequired").setEndTextElementListener { body -> location.answerConfirmationRequired = body.toBoolean() }

        val criteriaActivation = CriteriaActivation()
        val criteriaActivationItem = rootElem.getChild("http://schema.broadsoft.com/xsi", "criteriaActivation")

        criteriaActivationItem.getChild("http://schema.broadsoft.com/xsi", "criteriaName").setEndTextElementListener { body -> criteriaActivation.criteriaName = body }
        criteriaActivationItem.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener { body -> criteriaActivation.active = body.toBoolean() }
        criteriaActivationItem.getChild("http://schema.broadsoft.com/xsi", "uri").setEndTextElementListener { body -> criteriaActivation.uri = body }

        // criteriaActivation is attached only when its element closes, so a response without it
        // leaves location.criteriaActivation as constructed. The same instance is used without a
        // copy, so a second criteriaActivation element would overwrite the first one's fields.
        criteriaActivationItem.setEndElementListener { location.criteriaActivation = criteriaActivation }

        val contentHandler = rootElem.contentHandler
        Xml.parse(stringBroadWorksAnywhereLocation.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return location
    }

    /**
     * Parser for CallForwardingAlways service which is a single xml data object
     *
     * @param stringCallForwardingAlways String formatted CallForwardingAlways object
     * @return CallForwardingAlways Object
     */
    fun parseCallForwardingAlways(stringCallForwardingAlways: String): CallForwardingAlways {
        val callForwardingAlways = CallForwardingAlways()

        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "CallForwardingAlways")
        // There is only one element of each kind here, so no copy is needed. A field missing from
        // the response keeps its constructed value, and an empty element sets false.
        rootElem.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener { body -> callForwardingAlways.active = body.toBoolean() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "forwardToPhoneNumber").setEndTextElementListener { body -> callForwardingAlways.forwardToPhoneNumber = body }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "ringSplash").setEndTextElementListener { body -> callForwardingAlways.ringSplash = body.toBoolean() }

        val contentHandler = rootElem.contentHandler
        Xml.parse(stringCallForwardingAlways.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return callForwardingAlways
    }

    /**
     * Parser for CallForwardingBusy service which is a single xml data object
     *
     * @param stringCallForwardingBusy String formatted CallForwardingBusy object
     * @return CallForwardingBusy Object
     */
    fun parseCallForwardingBusy(stringCallForwardingBusy: String): CallForwardingBusy {
        val callForwardingBusy = CallForwardingBusy()

        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "CallForwardingBusy")
        // A field missing from the response keeps its constructed value.
        rootElem.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener { body -> callForwardingBusy.active = body.toBoolean() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "forwardToPhoneNumber").setEndTextElementListener { body -> callForwardingBusy.forwardToPhoneNumber = body }

        val contentHandler = rootElem.contentHandler
        Xml.parse(stringCallForwardingBusy.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return callForwardingBusy
    }

    /**
     * Parser for CallForwardingNoAnswer service which is a single xml data object
     *
     * @param stringCallForwardingNoAnswer String formatted CallForwardingNoAnswer object
     * @return CallForwardingNoAnswer Object
     */
    fun parseCallForwardingNoAnswer(stringCallForwardingNoAnswer: String): CallForwardingNoAnswer {
        val callForwardingNoAnswer = CallForwardingNoAnswer()

        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "CallForwardingNoAnswer")
        rootElem.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener { body -> callForwardingNoAnswer.active = body.toBoolean() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "forwardToPhoneNumber").setEndTextElementListener { body -> callForwardingNoAnswer.forwardToPhoneNumber = body }
        // numberOfRings is kept as text, so an unexpected value is stored as it is instead of
        // failing the parse.
        rootElem.getChild("http://schema.broadsoft.com/xsi", "numberOfRings").setEndTextElementListener { body -> callForwardingNoAnswer.numberOfRings = body }

        val contentHandler = rootElem.contentHandler
        Xml.parse(stringCallForwardingNoAnswer.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return callForwardingNoAnswer
    }

    /**
     * Parser for DoNotDisturb service which is a single xml data object
     *
     * @param stringDoNotDisturb String formatted DoNotDisturb object
     * @return DoNotDisturb Object
     */
    fun parseDoNotDisturb(stringDoNotDisturb: String): DoNotDisturb {
        val doNotDisturb = DoNotDisturb()

        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "DoNotDisturb")
        // An empty element sets false, and a missing one leaves the constructed value.
        rootElem.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener { body -> doNotDisturb.active = body.toBoolean() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "ringSplash").setEndTextElementListener { body -> doNotDisturb.ringSplash = body.toBoolean() }

        val contentHandler = rootElem.contentHandler
        Xml.parse(stringDoNotDisturb.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return doNotDisturb
    }

    /**
     * Parser for RemoteOffice service which is a single xml data object
     *
     * @param stringRemoteOffice String formatted RemoteOffice object
     * @return RemoteOffice Object
     */
    fun parseRemoteOffice(stringRemoteOffice: String): RemoteOffice {
        val remoteOffice = RemoteOffice()

        val rootElement = RootElement("http://schema.broadsoft.com/xsi", "RemoteOffice")
        // A field missing from the response keeps its constructed value.
        rootElement.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener { body -> remoteOffice.active = body.toBoolean() }
        rootElement.getChild("http://schema.broadsoft.com/xsi", "remoteOfficeNumber").setEndTextElementListener { body -> remoteOffice.remoteOfficeNumber = body }

        val contentHandler = rootElement.contentHandler
        Xml.parse(stringRemoteOffice.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return remoteOffice
    }

    /**
     * Parser for SimultaneousRingPersonal service which can have one or more children
     * SimRingLocation. It loops over the SimRingLocation items and parses the values.
     * In addition the SimRingLocations container installed is being added to so that
     * parsing can resume at that container
     *
     * SimultaneousRingPersonal {
     *   boolean active
     *   String incomingCalls
     *   SimRingLocations {
     *     ArrayList<SimRingLocation> {
     *       String address
     *       boolean answerConfirmationRequired
     *     }
     *   }
     * }
     *
     * @param stringSimultaneousRingPersonal String formatted SimultaneousRingPersonal object
     * @return SimultaneousRingPersonal Object
     */
    fun parseSimultaneousRingPersonal(stringSimultaneousRingPersonal: String): SimultaneousRingPersonal {
        val simultaneousRingPersonal = SimultaneousRingPersonal()

        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "SimultaneousRingPersonal")
        rootElem.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener { body -> simultaneousRingPersonal.active = body.toBoolean() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "incomingCalls").setEndTextElementListener { body -> simultaneousRingPersonal.incomingCalls = body }

        // Attached before parsing, so the result always holds a SimRingLocations object, possibly
        // with an empty list.
        val simRingLocations = SimRingLocations()
        simultaneousRingPersonal.simRingLocations = simRingLocations

        val simRingLocationsElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "simRingLocations")

        // One scratch location is reused for every simRingLocation element.
        val location = SimRingLocation()
        val simRingLocationsItem = simRingLocationsElem.getChild("http://schema.broadsoft.com/xsi", "simRingLocation")

        simRingLocationsItem.getChild("http://schema.broadsoft.com/xsi", "address").setEndTextElementListener { body -> location.address = body }
        simRingLocationsItem.getChild("http://schema.broadsoft.com/xsi", "answerConfirmationRequired").setEndTextElementListener { body -> location.answerConfirmationRequired = body.toBoolean() }

        // Copying is needed because the scratch location is overwritten by the next
        // simRingLocation.
        simRingLocationsItem.setEndElementListener { simRingLocations.simRinglocationList.add(location.copy()) }

        val contentHandler = rootElem.contentHandler
        Xml.parse(stringSimultaneousRingPersonal.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return simultaneousRingPersonal
    }

    /**
     * Parser for CallLogs service which has 3 containers, Placed, Received, and Missed.
     * Each of these containers can have one or more children which are the individual
     * callLog entries.  Creates a new list for each container and stores it in the CallLogs
     * object.  Then launches parsing of the underlying children of each container.
     *
     * CallLogs {
     *   ArrayList<CallLogsEntry> placed, received, missed {
     *     String countryCode, phoneNumber, name
     *     String time, callLogId
     *   }
     * }
     *
     * @param stringCallLogs String formatted BasicCallLogs object
     * @return BasicCallLogs Object
     */
    fun parseBasicCallLogs(stringCallLogs: String): CallLogs {
        val callLogs = CallLogs()

        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "CallLogs")

        // Each list is attached before parsing, so a section missing from the response yields an
        // empty list rather than the constructed value.
        val placed = ArrayList<CallLogsEntry>()
        callLogs.placed = placed
        val placedElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "placed")

        // The helper only registers listeners, and entries are appended later, during Xml.parse.
        // Each section gets its own scratch entry and list, so placed, received and missed entries
        // never mix.
        parseBasicCallLogSection(placed, placedElem)

        val received = ArrayList<CallLogsEntry>()
        callLogs.received = received
        val receivedElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "received")

        parseBasicCallLogSection(received, receivedElem)

        val missed = ArrayList<CallLogsEntry>()
        callLogs.missed = missed
        val missedElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "missed")

        parseBasicCallLogSection(missed, missedElem)

        val contentHandler = rootElem.contentHandler
        Xml.parse(stringCallLogs.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return callLogs
    }

    /**
     * Helper function for parseBasicCallLogs which takes in the list and the parent tag
     * for a call log section (placed, received, missed).  It then parses/adds each entry under
     * that section to the passed in list
     *
     * @param CallLogsEntries List that receives the entries of this section
     * @param callLogsEntries XML structure representing All Entry fields
     */
    private fun parseBasicCallLogSection(CallLogsEntries: ArrayList<CallLogsEntry>, callLogsEntries: Element) {
        // A fresh scratch entry is created when each callLogsEntry in this section starts. Only
        // the copies made when each entry closes end up in the list.
        var callLogsEntry = CallLogsEntry()
        val entry = callLogsEntries.getChild("http://schema.broadsoft.com/xsi", "callLogsEntry")
        entry.setStartElementListener { callLogsEntry = CallLogsEntry() }

        entry.getChild("http://schema.broadsoft.com/xsi", "countryCode").setEndTextElementListener { body -> callLogsEntry.countryCode = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "phoneNumber").setEndTextElementListener { body -> callLogsEntry.phoneNumber = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "name").setEndTextElementListener { body -> callLogsEntry.name = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "time").setEndTextElementListener { body -> callLogsEntry.time = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callLogId").setEndTextElementListener { body -> callLogsEntry.callLogId = body }

        // The copy keeps each stored entry apart from the scratch object.
        entry.setEndElementListener { CallLogsEntries.add(callLogsEntry.copy()) }
    }

    /**
     * Parser for EnhancedCallLogs.  Parser structure follows same pattern as parseBasicCallLogs.
     *
     * EnhancedCallLogs {
     *   int startIndex, numberOfRecords
     *   // The following list is present as placed, received, missed in enhancedCallLogs response
     *   ArrayList<EnhancedCallLogsEntry> {
     *     String countryCode, callLogId, callId, subscriberType
     *     String dialedNumber, calledNumber, callingAssertedNumber
     *     String callingPresentationNumber, callingPresentationNumberSource, callingPresentationName
     *     String callingPresentationIndicator, calledGroupId, connectedNumber, connectedName
     *     String connectedPresentationIndicator, typeOfNetwork, callCategory, basicCallType, time
     *     String startTime, answerTime, releaseTime, detachedTime, serviceInvocationDisposition
     *     String serviceInvocationDialedNumber, serviceInvocationCalledNumber, serviceInvocationBasicCallType
     *     String serviceInvocationCalledDirectoryName, serviceInvocationCalledGroupId, callAuthorizationCode
     *   }
     * }
     *
     * @param stringEnhancedCallLogs String formatted EnhancedCallLogs object
     * @return EnhancedCallLogs Object
     */
    fun parseEnhancedCallLogs(stringEnhancedCallLogs: String): EnhancedCallLogs {
        val enhancedCallLogs = EnhancedCallLogs()

        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "EnhancedCallLogs")

        // toInt throws NumberFormatException for an empty or non-numeric body such as "" or "10a",
        // and for values outside Int range such as "3000000000". The parse is then abandoned and
        // this method throws instead of returning partial logs.
        rootElem.getChild("http://schema.broadsoft.com/xsi", "startIndex").setEndTextElementListener { body -> enhancedCallLogs.startIndex = body.toInt() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "numberOfRecords").setEndTextElementListener { body -> enhancedCallLogs.numberOfRecords = body.toInt() }

        // Each list is attached before parsing, so a section missing from the response yields an
        // empty list.
        val placed = ArrayList<EnhancedCallLogsEntry>()
        enhancedCallLogs.placed = placed
        val placedElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "placed")

        parseEnhancedCallLogSection(placed, placedElem)

        val received = ArrayList<EnhancedCallLogsEntry>()
        enhancedCallLogs.received = received
        val receivedElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "received")

        parseEnhancedCallLogSection(received, receivedElem)

        val missed = ArrayList<EnhancedCallLogsEntry>()
        enhancedCallLogs.missed = missed
        val missedElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "missed")

        parseEnhancedCallLogSection(missed, missedElem)

        val contentHandler = rootElem.contentHandler

        Xml.parse(stringEnhancedCallLogs.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return enhancedCallLogs
    }

    /**
     * Registers listeners for one enhanced section (placed, received or missed). Its items are
     * enhancedCallLogsExtendedEntry elements, not callLogsEntry as in the basic logs. During
     * Xml.parse each closed item is copied into enhancedCallLogsEntries, in document order.
     */
    private fun parseEnhancedCallLogSection(enhancedCallLogsEntries: ArrayList<EnhancedCallLogsEntry>, callLogsEntries: Element) {
        var enhancedCallLogsEntry = EnhancedCallLogsEntry()
        val entry = callLogsEntries.getChild("http://schema.broadsoft.com/xsi", "enhancedCallLogsExtendedEntry")
        entry.setStartElementListener { enhancedCallLogsEntry = EnhancedCallLogsEntry() }

        entry.getChild("http://schema.broadsoft.com/xsi", "countryCode").setEndTextElementListener { body -> enhancedCallLogsEntry.countryCode = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callLogId").setEndTextElementListener { body -> enhancedCallLogsEntry.callLogId = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callId").setEndTextElementListener { body -> enhancedCallLogsEntry.callId = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "subscriberType").setEndTextElementListener { body -> enhancedCallLogsEntry.subscriberType = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "dialedNumber").setEndTextElementListener { body -> enhancedCallLogsEntry.dialedNumber = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "calledNumber").setEndTextElementListener { body -> enhancedCallLogsEntry.calledNumber = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callingAssertedNumber").setEndTextElementListener { body -> enhancedCallLogsEntry.callingAssertedNumber = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callingPresentationNumber").setEndTextElementListener { body -> enhancedCallLogsEntry.callingPresentationNumber = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callingPresentationNumberSource").setEndTextElementListener { body -> enhancedCallLogsEntry.callingPresentationNumberSource = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callingPresentationName").setEndTextElementListener { body -> enhancedCallLogsEntry.callingPresentationName = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callingPresentationIndicator").setEndTextElementListener { body -> enhancedCallLogsEntry.callingPresentationIndicator = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "calledGroupId").setEndTextElementListener { body -> enhancedCallLogsEntry.calledGroupId = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "connectedNumber").setEndTextElementListener { body -> enhancedCallLogsEntry.connectedNumber = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "connectedName").setEndTextElementListener { body -> enhancedCallLogsEntry.connectedName = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "connectedPresentationIndicator").setEndTextElementListener { body -> enhancedCallLogsEntry.connectedPresentationIndicator = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "typeOfNetwork").setEndTextElementListener { body -> enhancedCallLogsEntry.typeOfNetwork = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callCategory").setEndTextElementListener { body -> enhancedCallLogsEntry.callCategory = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "basicCallType").setEndTextElementListener { body -> enhancedCallLogsEntry.basicCallType = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "time").setEndTextElementListener { body -> enhancedCallLogsEntry.time = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "startTime").setEndTextElementListener { body -> enhancedCallLogsEntry.startTime = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "answerTime").setEndTextElementListener { body -> enhancedCallLogsEntry.answerTime = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "releaseTime").setEndTextElementListener { body -> enhancedCallLogsEntry.releaseTime = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "detachedTime").setEndTextElementListener { body -> enhancedCallLogsEntry.detachedTime = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationDisposition").setEndTextElementListener { body -> enhancedCallLogsEntry.serviceInvocationDisposition = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationDialedNumber").setEndTextElementListener { body -> enhancedCallLogsEntry.serviceInvocationDialedNumber = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationCalledNumber").setEndTextElementListener { body -> enhancedCallLogsEntry.serviceInvocationCalledNumber = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationBasicCallType").setEndTextElementListener { body -> enhancedCallLogsEntry.serviceInvocationBasicCallType = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationCalledDirectoryName").setEndTextElementListener { body -> enhancedCallLogsEntry.serviceInvocationCalledDirectoryName = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationCalledGroupId").setEndTextElementListener { body -> enhancedCallLogsEntry.serviceInvocationCalledGroupId = body }
        entry.getChild("http://schema.broadsoft.com/xsi", "callAuthorizationCode").setEndTextElementListener { body -> enhancedCallLogsEntry.callAuthorizationCode = body }

        // The copy keeps each stored entry apart from the scratch object, which is replaced when
        // the next entry starts.
        entry.setEndElementListener { enhancedCallLogsEntries.add(enhancedCallLogsEntry.copy()) }
    }

    /**
     * Parser for Personal contacts search which has 3 values separate from the rest of the Personal
     * object. It also has one or more children Entry which it parses as info.
     *
     * Personal {
     *   ArrayList<Entry> {
     *     String name
     *     String number
     *   }
     *   int startIndex, numberOfRecords, totalAvailableRecords
     * }
     * @param stringPersonal String formatted Personal object
     * @return Personal Object
     */
    fun parsePersonal(stringPersonal: String): Personal {
        val personal = Personal()

        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "Personal")

        // These counts use toInt, so an empty, non-numeric or out-of-range value makes the whole
        // parse throw rather than give a partial Personal.
        rootElem.getChild("http://schema.broadsoft.com/xsi", "startIndex").setEndTextElementListener { body -> personal.startIndex = body.toInt() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "numberOfRecords").setEndTextElementListener { body -> personal.numberOfRecords = body.toInt() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "totalAvailableRecords").setEndTextElementListener { body -> personal.totalAvailableRecords = body.toInt() }

        // One scratch entry is reused for every entry element; see the copy below.
        val entry = Entry()
        val entryElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "entry")

        entryElem.getChild("http://schema.broadsoft.com/xsi", "name").setEndTextElementListener { body -> entry.name = body }
        entryElem.getChild("http://schema.broadsoft.com/xsi", "number").setEndTextElementListener { body -> entry.number = body }

        // Each entry is copied when it closes, because the next entry overwrites the scratch
        // object.
        entryElem.setEndElementListener { personal.entryList.add(entry.copy()) }

        val contentHandler = rootElem.contentHandler
        Xml.parse(stringPersonal.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return personal
    }

    /**
     * Parser for Enterprise contact search which has 3 values separate from the rest of the
     * Enterprise object. It also has one EnterpriseDirectory child which can have one or more
     * "sub" children which are the objects of interest (labelled BroadworksContact in this case.)
     *
     * Enterprise {
     *   int startIndex, numberOfRecords, totalAvailableRecords
     *   EnterpriseDirectory {
     *     ArrayList<BroadworksContact> {
     *       String userId, firstName, lastName, groupId, number, extension, impId, bridgeId, roomId, email
     *       String zip, location, mobileNumber
     *     }
     *   }
     * }
     *
     * @param stringEnterprise String formatted Enterprise object
     * @return Enterprise Object
     */
    fun parseEnterprise(stringEnterprise: String): Enterprise {
        val enterprise = Enterprise()

        val rootElem = RootElement("http://schema.broadsoft.com/xsi", "Enterprise")

        // These counts use toInt, so an empty, non-numeric or out-of-range value makes the whole
        // parse throw rather than give a partial Enterprise.
        rootElem.getChild("http://schema.broadsoft.com/xsi", "startIndex").setEndTextElementListener { body -> enterprise.startIndex = body.toInt() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "numberOfRecords").setEndTextElementListener { body -> enterprise.numberOfRecords = body.toInt() }
        rootElem.getChild("http://schema.broadsoft.com/xsi", "totalAvailableRecords").setEndTextElementListener { body -> enterprise.totalAvailableRecords = body.toInt() }

        // Attached before parsing, so the result always has a directory, with an empty list when
        // no directoryDetails are present.
        val enterpriseDirectory = EnterpriseDirectory()
        enterprise.enterpriseDirectory = enterpriseDirectory

        val enterpriseDirectoryElem = rootElem.getChild("http://schema.broadsoft.com/xsi", "enterpriseDirectory")

        var contact = BroadworksContact()
        // Each contact is a directoryDetails element inside enterpriseDirectory; nothing else
        // there is read.
        val directoryItem = enterpriseDirectoryElem.getChild("http://schema.broadsoft.com/xsi", "directoryDetails")
        directoryItem.setStartElementListener { contact = BroadworksContact() }

        directoryItem.getChild("http://schema.broadsoft.com/xsi", "userId").setEndTextElementListener { body -> contact.userId = body }
        directoryItem.getChild("http://schema.broadsoft.com/xsi", "firstName").setEndTextElementListener { body -> contact.firstName = body }
        directoryItem.getChild("http://schema.broadsoft.com/xsi", "lastName").setEndTextElementListener { body -> contact.lastName = body }
        directoryItem.getChild("http://schema.broadsoft.com/xsi", "groupId").setEndTextElementListener { body -> contact.groupId = body }
        directoryItem.getChild("http://schema.broadsoft.com/xsi", "number").setEndTextElementListener { body -> contact.number = body }
        directoryItem.getChild("http://schema.broadsoft.com/xsi", "extension").setEndTextElementListener { body -> contact.extension = body }

        // additionalDetails is read only when nested inside directoryDetails; the same fields
        // placed directly under directoryDetails would be ignored.
        val additionalDetailsItem = directoryItem.getChild("http://schema.broadsoft.com/xsi", "additionalDetails")

        additionalDetailsItem.getChild("http://schema.broadsoft.com/xsi", "impId").setEndTextElementListener { body -> contact.impId = body }
        additionalDetailsItem.getChild("http://schema.broadsoft.com/xsi", "bridgeId").setEndTextElementListener { body -> contact.bridgeId = body }
        additionalDetailsItem.getChild("http://schema.broadsoft.com/xsi", "roomId").setEndTextElementListener { body -> contact.roomId = body }
        additionalDetailsItem.getChild("http://schema.broadsoft.com/xsi", "emailAddress").setEndTextElementListener { body -> contact.email = body }
        additionalDetailsItem.getChild("http://schema.broadsoft.com/xsi", "zip").setEndTextElementListener { body -> contact.zip = body }
        additionalDetailsItem.getChild("http://schema.broadsoft.com/xsi", "location").setEndTextElementListener { body -> contact.location = body }
        additionalDetailsItem.getChild("http://schema.broadsoft.com/xsi", "mobileNumber").setEndTextElementListener { body -> contact.mobileNumber = body }

        // directoryDetails closes after its own fields and additionalDetails have been read, so
        // the copy holds both. The copy keeps each list entry apart from the scratch contact.
        directoryItem.setEndElementListener { enterpriseDirectory.broadworksContactList.add(contact.copy()) }

        val contentHandler = rootElem.contentHandler
        Xml.parse(stringEnterprise.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return enterprise
    }

    /**
     * Parser for any Error message response from server.
     *
     * @param stringErrorInfo String formatted ErrorInfo object
     * @return ErrorInfo object
     */
    fun parseErrorInfo(stringErrorInfo: String): ErrorInfo {
        val error = ErrorInfo()

        // The root must be ErrorInfo in the xsi namespace, otherwise the parse throws, so this
        // cannot be used to check whether an arbitrary response is an error.
        val rootElement = RootElement("http://schema.broadsoft.com/xsi", "ErrorInfo")

        rootElement.getChild("http://schema.broadsoft.com/xsi", "summary").setEndTextElementListener { body -> error.summary = body
        }
        rootElement.getChild("http://schema.broadsoft.com/xsi", "summaryEnglish").setEndTextElementListener { body -> error.summaryEnglish = body
        }
        // errorCode is kept as text, so no numeric conversion can fail here.
        rootElement.getChild("http://schema.broadsoft.com/xsi", "errorCode").setEndTextElementListener { body -> error.errorCode = body
        }

        val contentHandler = rootElement.contentHandler
        Xml.parse(stringErrorInfo.byteInputStream(), XsiNames.XML_ENCODING, contentHandler)

        return error
    }

}
