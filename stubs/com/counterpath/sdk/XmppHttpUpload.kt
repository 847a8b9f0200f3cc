// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk

import com.counterpath.sdk.handler.XmppHttpUploadHandler
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** One upload; [handle] names it in cancel and in the events. */
class XmppHttpUpload internal constructor(private val handle: Int, val path: String) {
    @Volatile internal var cancelled = false

    fun handle(): Int = handle
}

/**
 * HTTP file upload of the XMPP server, for connected accounts: the file (up to [maxFileSize]) is stored by the
 * server, which answers with the URL that fetches it (a file: URL of its storage here). Events: Done with the URL,
 * or Failed (too big, missing, not connected), or Cancelled.
 */
class XmppHttpUploadApi internal constructor(val account: XmppAccount) {
    data class UploadStateEvent(val upload: XmppHttpUpload, val state: Int, val url: String, val errorText: String)

    private val phone = account.phone
    private val handlers = CopyOnWriteArrayList<XmppHttpUploadHandler>()

    fun addHandler(handler: XmppHttpUploadHandler) { handlers.add(handler) }
    fun removeHandler(handler: XmppHttpUploadHandler) { handlers.remove(handler) }

    val maxFileSize: Long get() = MAX_FILE_SIZE

    val isAvailable: Boolean get() = account.state == XmppAccount.State.Connected

    fun upload(path: String): XmppHttpUpload = synchronized(phone.lock) {
        val upload = XmppHttpUpload(phone.newHandle(), path)
        val file = File(path)
        val error = when {
            !isAvailable -> "Not connected"
            !file.isFile -> "No such file"
            file.length() > MAX_FILE_SIZE -> "Too big"
            else -> ""
        }
        phone.post {
            val stored = File(account.server.uploads, "${upload.handle()}/${file.name}")
            val event = when {
                error.isNotEmpty() -> UploadStateEvent(upload, FAILED, "", error)
                upload.cancelled -> UploadStateEvent(upload, CANCELLED, "", "")
                runCatching { file.copyTo(stored, overwrite = true) }.isFailure -> UploadStateEvent(upload, FAILED, "", "Not stored")
                else -> UploadStateEvent(upload, DONE, stored.toURI().toString(), "")
            }
            handlers.forEach { it.onUploadState(this, event) }
        }
        upload
    }

    /** Stops an upload that is not done yet. */
    fun cancel(upload: XmppHttpUpload) { upload.cancelled = true }

    companion object {
        const val DONE = 1
        const val FAILED = 2
        const val CANCELLED = 3
        const val MAX_FILE_SIZE = 10L * 1024 * 1024

        @JvmStatic fun get(account: XmppAccount): XmppHttpUploadApi = account.httpUploadApi
    }
}
