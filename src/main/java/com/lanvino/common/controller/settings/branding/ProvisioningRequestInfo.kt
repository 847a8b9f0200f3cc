/*
 * Builds a multi-line, readable report of one provisioning request from a plain holder whose
 * public fields each carry a SettingTypeId tag naming their stored type. toString fills one
 * StringBuilder section by section. Each section is gated by its own flag, and the error and
 * payload sections also need a non-empty field. Every line starts with the bracketed prefix, and
 * the two shared formatters in the companion turn the request time and the per-state timestamps
 * into text.
 */
package com.lanvino.common.controller.settings.branding

import android.text.TextUtils
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.core.types.SettingTypeId
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.AbstractMap

class ProvisioningRequestInfo {
    @JvmField
    @SettingTypeId("STR")
    var requestData: String? = null
    @JvmField
    @SettingTypeId("STR")
    var responseData: String? = null
    @JvmField
    @SettingTypeId("STR")
    var errorMessage: String? = null
    @JvmField
    @SettingTypeId("ENUM<com.lanvino.common.controller.provisioning.core.ProvisioningRequest\$ERequestState>")
    var state: ProvisioningRequest.ERequestState? = null
    /**
     * toString reads this as milliseconds since the epoch, so the default 0 prints the epoch in
     * the default time zone.
     */
    @JvmField
    @SettingTypeId("LONG")
    var time: Long = 0
    @JvmField
    @SettingTypeId("ENUM<com.lanvino.common.controller.provisioning.core.ProvisioningRequest\$ERequestType>")
    var type: ProvisioningRequest.ERequestType? = null
    @JvmField
    @SettingTypeId("STR")
    var username: String? = null
    @JvmField
    @SettingTypeId("STR")
    var serverUrl: String? = null
    @JvmField
    @SettingTypeId("INT")
    var httpResponseCode: Int = 0
    @JvmField
    @SettingTypeId("STR")
    var error: String? = null
    /**
     * Maps each request state to a timestamp; toString walks it in enum declaration order, not map
     * order, and prints only the time of day.
     */
    @JvmField
    @SettingTypeId("EMAP<com.lanvino.common.controller.provisioning.core.ProvisioningRequest\$ERequestState,LONG>")
    var stateTimestamps: AbstractMap<ProvisioningRequest.ERequestState, Long>? = null

    /**
     * Kotlin callers can name any flag; for Java, JvmOverloads generates overloads taking title,
     * prefix and a leading run of the flags, with the rest staying true. The type, time, state,
     * username, server and HTTP code lines print whenever their flag is set, showing null or 0 for
     * unset fields. For example, title "Login", prefix "P1" and every flag but addType false gives
     * "[P1] Login", then a newline and "[P1] Request type         : " followed by the type.
     */
    @JvmOverloads
    fun toString(
        title: String?,
        prefix: String?,
        addType: Boolean = true,
        addTime: Boolean = true,
        addState: Boolean = true,
        addUsername: Boolean = true,
        addServer: Boolean = true,
        addRequest: Boolean = true,
        addResponse: Boolean = true,
        addHttpCode: Boolean = true,
        addError: Boolean = true,
        addErrorMessage: Boolean = true,
        addDebugInfo: Boolean = true
    ): String {
        val sb = StringBuilder()

        // A null or empty title gives no header line. Like every other section, the type section
        // adds a newline only after earlier text.
        if (!TextUtils.isEmpty(title)) {
            sb.append("[").append(prefix).append("] ").append(title)
        }

        if (addType) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append("[").append(prefix).append("]").append(" Request type         : ").append(type)
        }

        if (addTime) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append("[").append(prefix).append("]").append(" Request time         : ").append(
                DateFormatter.format(
                    time
                )
            )
        }

        if (addState) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append("[").append(prefix).append("]").append(" Request state        : ").append(state)
        }

        if (addUsername) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append("[").append(prefix).append("]").append(" Username             : ")
                .append(username)
        }

        if (addServer) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append("[").append(prefix).append("]").append(" Server               : ")
                .append(serverUrl)
        }

        if (addHttpCode) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append("[").append(prefix).append("]").append(" Http response code   : ")
                .append(httpResponseCode)
        }

        // Error, error message, request and response are left out, not shown blank, when their
        // field is null or empty, even with the flag set.
        if (addError && !TextUtils.isEmpty(error)) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append("[").append(prefix).append("]").append(" Error                : ")
                .append(error)
        }

        if (addErrorMessage && !TextUtils.isEmpty(errorMessage)) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append("[").append(prefix).append("]").append(" Error message        : ")
                .append(errorMessage)
        }

        // The whole debug line is left out when the map is null or empty, so no bare label is
        // printed.
        if (addDebugInfo) {
            val timestampsMap = stateTimestamps
            if (timestampsMap != null) {
                if (!timestampsMap.isEmpty()) {
                    if (sb.isNotEmpty()) {
                        sb.append("\n")
                    }
                    sb.append("[").append(prefix).append("]").append(" Debug info           : ")
                    // The arrow goes before every found state except Started, so a map holding
                    // Started and one later state reads "Started(time) -> Later(time)" in
                    // declaration order; a map without Started begins with an arrow.
                    for (state1 in ProvisioningRequest.ERequestState.values()) {
                        val timestamp = timestampsMap.get(state1)
                        if (timestamp != null) {
                            if (state1 !== ProvisioningRequest.ERequestState.Started) {
                                sb.append(" -> ")
                            }
                            sb.append(state1)
                            sb.append("(").append(TimeFormatter.format(timestamp)).append(")")
                        }
                    }
                }
            }
        }

        if (addRequest && !TextUtils.isEmpty(requestData)) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            // The label ends with a newline, so the payload starts on its own line without the
            // prefix and keeps its own line breaks.
            sb.append("[").append(prefix).append("]").append(" Request              :\n")
                .append(requestData)
        }

        if (addResponse && !TextUtils.isEmpty(responseData)) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append("[").append(prefix).append("]").append(" Response             :\n")
                .append(responseData)
        }

        return sb.toString()
    }

    companion object {
        /**
         * Shared by every instance; the date pattern adds the day to the time-of-day pattern used
         * for debug timestamps, both using the default time zone and locale.
         */
        private val DateFormatter: DateFormat = SimpleDateFormat("dd.MM.yyyy, HH:mm:ss.SSS")
        private val TimeFormatter: DateFormat = SimpleDateFormat("HH:mm:ss.SSS")
    }
}
