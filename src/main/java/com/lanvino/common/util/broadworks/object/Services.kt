package com.lanvino.common.util.broadworks.`object`

// The XSI service documents as XsiParser reads them and XsiSerializer writes them: one field per XML element.

/** One entry of the user's service list: its name (e.g. "Do Not Disturb") and the path of its document. */
data class Service(var name: String = "", var uri: String = "")

data class BroadWorksAnywhere(
    var alertAllLocationsForClickToDialCalls: Boolean = false,
    var locations: Locations? = null
)

data class Locations(var locationList: ArrayList<Location> = ArrayList())

/** A BroadWorks Anywhere location as listed in the service document; [phoneNumber] names it in its own path. */
data class Location(
    var locationUri: String = "",
    var phoneNumber: String = "",
    var description: String = "",
    var active: Boolean = false
)

data class BroadWorksAnywhereLocation(
    var active: Boolean = false,
    var phoneNumber: String = "",
    var description: String = "",
    var outboundAlternateNumber: String = "",
    var broadworksCallControl: Boolean = false,
    var useDiversionInhibitor: Boolean = false,
    var answerConfirmationRequired: Boolean = false,
    var criteriaActivation: CriteriaActivation? = null
)

data class CriteriaActivation(var criteriaName: String = "", var active: Boolean = false, var uri: String = "")

data class CallForwardingAlways(var active: Boolean = false, var forwardToPhoneNumber: String = "", var ringSplash: Boolean = false) {
    /** The name the settings screen reads and sets [active] by. */
    @set:JvmName("setIsActive") var isActive: Boolean get() = active; set(value) { active = value }
}

data class CallForwardingBusy(var active: Boolean = false, var forwardToPhoneNumber: String = "") {
    /** The name the settings screen reads and sets [active] by. */
    @set:JvmName("setIsActive") var isActive: Boolean get() = active; set(value) { active = value }
}

data class CallForwardingNoAnswer(var active: Boolean = false, var forwardToPhoneNumber: String = "", var numberOfRings: String = "") {
    /** The name the settings screen reads and sets [active] by. */
    @set:JvmName("setIsActive") var isActive: Boolean get() = active; set(value) { active = value }
}

data class DoNotDisturb(var active: Boolean = false, var ringSplash: Boolean = false) {
    /** The name the settings screen reads and sets [active] by. */
    @set:JvmName("setIsActive") var isActive: Boolean get() = active; set(value) { active = value }
}

data class RemoteOffice(var active: Boolean = false, var remoteOfficeNumber: String = "") {
    /** The name the settings screen reads and sets [active] by. */
    @set:JvmName("setIsActive") var isActive: Boolean get() = active; set(value) { active = value }
}

data class SimultaneousRingPersonal(
    var active: Boolean = false,
    var incomingCalls: String = "",
    var simRingLocations: SimRingLocations? = null
) {
    /** The name the settings screen reads and sets [active] by. */
    @set:JvmName("setIsActive") var isActive: Boolean get() = active; set(value) { active = value }
}

data class SimRingLocations(var simRinglocationList: ArrayList<SimRingLocation> = ArrayList())

data class SimRingLocation(var address: String = "", var answerConfirmationRequired: Boolean = false)

/** The body of an XSI error reply. [errorCode] is the server's number as text. */
data class ErrorInfo(var summary: String = "", var summaryEnglish: String = "", var errorCode: String = "")
