package com.lanvino.common.mdm.gd.wrapper_interfaces

/** The MDM container's inter-app service calls: files and messages from other apps of the container. */
interface IGoodServiceListenerWrapper {
    fun onReceivingAttachments(application: String, numberOfAttachments: Int, requestId: String)

    fun onReceivingAttachmentFile(application: String, path: String, size: Long, requestId: String)

    fun onReceiveMessage(application: String, params: Any?, attachments: Array<String>?, requestId: String)

    fun onMessageSent(application: String, requestId: String, attachments: Array<String>?)
}
