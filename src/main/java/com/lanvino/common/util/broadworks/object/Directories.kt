/*
 * Plain holders with mutable fields and empty defaults, so a parser can create each one empty and
 * set its fields as elements arrive. Call logs keep three lists (placed, received and missed),
 * which BroadWorksObjectConversion turns into CallLogEntity rows keyed by call time. Enterprise
 * holds its contacts one level down, behind a nullable EnterpriseDirectory.
 */
package com.lanvino.common.util.broadworks.`object`

// The XSI directory documents (call logs, personal and enterprise directories) as XsiParser reads them.

data class CallLogs(
    var placed: ArrayList<CallLogsEntry> = ArrayList(),
    var received: ArrayList<CallLogsEntry> = ArrayList(),
    var missed: ArrayList<CallLogsEntry> = ArrayList()
)

/** A basic call log entry; [time] is the XSI date-time of the call. */
data class CallLogsEntry(
    var countryCode: String = "",
    var phoneNumber: String = "",
    var name: String = "",
    var time: String = "",
    var callLogId: String = ""
)

/**
 * The paging fields say which slice the server returned; the conversion reads only the three
 * lists.
 */
data class EnhancedCallLogs(
    var startIndex: Int = 0,
    var numberOfRecords: Int = 0,
    var placed: ArrayList<EnhancedCallLogsEntry> = ArrayList(),
    var received: ArrayList<EnhancedCallLogsEntry> = ArrayList(),
    var missed: ArrayList<EnhancedCallLogsEntry> = ArrayList()
)

/**
 * For placed calls the conversion takes dialedNumber and connectedName, and for received and
 * missed calls callingPresentationNumber and callingPresentationName; it always takes startTime as
 * the date, so an entry whose startTime keeps its empty default makes that parse throw.
 */
data class EnhancedCallLogsEntry(
    var countryCode: String = "",
    var callLogId: String = "",
    var callId: String = "",
    var subscriberType: String = "",
    var dialedNumber: String = "",
    var calledNumber: String = "",
    var callingAssertedNumber: String = "",
    var callingPresentationNumber: String = "",
    var callingPresentationNumberSource: String = "",
    var callingPresentationName: String = "",
    var callingPresentationIndicator: String = "",
    var calledGroupId: String = "",
    var connectedNumber: String = "",
    var connectedName: String = "",
    var connectedPresentationIndicator: String = "",
    var typeOfNetwork: String = "",
    var callCategory: String = "",
    var basicCallType: String = "",
    var time: String = "",
    var startTime: String = "",
    var answerTime: String = "",
    var releaseTime: String = "",
    var detachedTime: String = "",
    var serviceInvocationDisposition: String = "",
    var serviceInvocationDialedNumber: String = "",
    var serviceInvocationCalledNumber: String = "",
    var serviceInvocationBasicCallType: String = "",
    var serviceInvocationCalledDirectoryName: String = "",
    var serviceInvocationCalledGroupId: String = "",
    var callAuthorizationCode: String = ""
)

/**
 * A page of the personal directory, counted as in Enterprise; each entry carries only a name and a
 * number.
 */
data class Personal(
    var startIndex: Int = 0,
    var numberOfRecords: Int = 0,
    var totalAvailableRecords: Int = 0,
    var entryList: ArrayList<Entry> = ArrayList()
)

data class Entry(var name: String = "", var number: String = "")

/** One page of the enterprise directory: [numberOfRecords] entries from [startIndex] (1-based) of [totalAvailableRecords]. */
data class Enterprise(
    var startIndex: Int = 0,
    var numberOfRecords: Int = 0,
    var totalAvailableRecords: Int = 0,
    var enterpriseDirectory: EnterpriseDirectory? = null
)

/**
 * toDataObjects hands back this list itself, or an empty list when the directory element is
 * absent.
 */
data class EnterpriseDirectory(var broadworksContactList: ArrayList<BroadworksContact> = ArrayList())

/**
 * A missing element leaves "" in its field rather than null; uniqueIdentifier is typed nullable
 * but returns userId, which never is null.
 */
data class BroadworksContact(
    var userId: String = "",
    var firstName: String = "",
    var lastName: String = "",
    var groupId: String = "",
    var number: String = "",
    var extension: String = "",
    var impId: String = "",
    var bridgeId: String = "",
    var roomId: String = "",
    var email: String = "",
    var zip: String = "",
    var location: String = "",
    var mobileNumber: String = ""
) {
    /** The BroadWorks user id, unique in the enterprise. */
    fun uniqueIdentifier(): String? = userId
}
