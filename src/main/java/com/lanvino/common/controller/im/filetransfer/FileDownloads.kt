/*
 * Tracks shared-file downloads by message id: infos holds what is shown, jobs holds the running
 * work, and each change republishes a snapshot. start lists the download, then copies the link's
 * content on the io scheduler. On success, downloaded writes the file's path into the message
 * before the entry is dropped; on an error the entry stays, marked failed. ensureStarted begins
 * the automatic image downloads, and calls after the first do nothing.
 */
package com.lanvino.common.controller.im.filetransfer

import android.os.Build
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.util.Log
import filenamehelper.getExtension
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import snapandsend.itsAnImage

/**
 * Downloads of shared files (the links of file-share messages) into the download folder. A download is listed
 * while it runs and, failed, until it is started again or cancelled; once done the message holds the file.
 * Started, it fetches shared images as they arrive, so that they can be shown.
 */
class FileDownloads(private val imData: ImData, private val folder: () -> File) {
    /** A download of [conversationMessageId]'s file; [failed] when it stopped on an error. */
    data class Info(val conversationId: ConversationId, val conversationMessageId: ConversationMessageId, val fileName: String, val failed: Boolean)

    private val infos = ConcurrentHashMap<ConversationMessageId, Info>()
    private val jobs = ConcurrentHashMap<ConversationMessageId, Disposable>()
    /**
     * Starts with an empty list, so a new subscriber at once gets the latest snapshot; it is
     * serialized because changes come from callers and from io threads.
     */
    private val processor = BehaviorProcessor.createDefault<Collection<Info>>(emptyList()).toSerialized()
    private var autoDownloads: Disposable? = null

    /** The downloads now, then after each change. */
    val flowable: Flowable<Collection<Info>> get() = processor.onBackpressureLatest()

    val currentState: Collection<Info> get() = infos.values.toList()

    /** Only where the app's own external folder needs it (before Android 4.4). */
    fun getNeedsWriteExternalStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT

    /**
     * Synchronized on this so that two racing calls cannot both subscribe; the subscription is
     * never disposed here.
     */
    fun ensureStarted() = synchronized(this) {
        if (autoDownloads != null) return
        autoDownloads = imData.getCpFileShareMessagesToAutoDownload().subscribe({ message ->
            val metadata = FileUpload.tryParseMetadata(message.text) ?: return@subscribe
            // Skips a message already listed (running or failed), a file whose extension is not an
            // image, and a share with an empty uri.
            if (!infos.containsKey(message.id) && itsAnImage(metadata.filename.getExtension()) && metadata.uri.isNotEmpty()) {
                start(conversationOf(message), message.id, metadata.uri, metadata.filename)
            }
        }, { Log.fail(TAG, it) })
    }

    private fun conversationOf(message: ConversationMessage) = when (message) {
        is ConversationMessage.OneOnOne -> ConversationId.OneOnOneId(message.entity.conversationId)
        is ConversationMessage.ChatRoom -> ConversationId.ChatRoomId(message.entity.chatId)
    }

    fun start(conversationId: ConversationId, conversationMessageId: ConversationMessageId, uriPath: String, fileName: String) {
        // Lazy, so the file is made on the io thread on its first use inside the action, and the
        // success callback gets that same file.
        val target by lazy { newTarget(File(fileName).name) }
        changed { infos[conversationMessageId] = Info(conversationId, conversationMessageId, fileName, false) }
        // put returns any earlier job for the same message, and that job is disposed, so starting
        // again replaces a run.
        jobs.put(conversationMessageId, Completable.fromAction {
            target.parentFile?.mkdirs()
            URL(uriPath).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        }.subscribeOn(Schedulers.io()).subscribe({
            jobs.remove(conversationMessageId)
            downloaded(conversationMessageId, target)
            changed { infos.remove(conversationMessageId) }
        }, { error ->
            Log.w(TAG, "Download of $fileName failed", error)
            jobs.remove(conversationMessageId)
            // computeIfPresent leaves a cancelled download unlisted: if cancelDownload removed the
            // entry first, nothing is marked failed.
            changed { infos.computeIfPresent(conversationMessageId) { _, info -> info.copy(failed = true) } }
        }))?.dispose()
    }

    fun cancelDownload(info: Info) {
        // Disposing the job keeps its callbacks from running, so neither downloaded nor the failed
        // mark follows.
        jobs.remove(info.conversationMessageId)?.dispose()
        changed { infos.remove(info.conversationMessageId) }
    }

    private fun downloaded(id: ConversationMessageId, file: File) {
        // Picks the store by the message's type; the result is null when the message was deleted
        // during the download.
        when (val message = imData.getMessage(id)) {
            is ConversationMessage.OneOnOne -> {
                message.entity.filePath = file.path
                imData.updateMessageNotSyncedSynchronously(message.entity)
            }
            is ConversationMessage.ChatRoom -> {
                message.entity.filePath = file.path
                imData.chatRepo.updateMessages(listOf(message.entity))
            }
            null -> Log.w(TAG, "Downloaded $id, which is gone")
        }
    }

    private fun newTarget(name: String): File {
        val dir = folder().apply { mkdirs() }
        // For "photo.tar.gz", base is "photo.tar" and extension is ".gz"; a name with no dot gives
        // an empty extension.
        val base = name.substringBeforeLast('.')
        val extension = name.substring(base.length)
        var file = File(dir, name)
        var n = 1
        // createNewFile checks and claims the name in one step, so "a.jpg" taken leads to "a
        // (1).jpg", then "a (2).jpg".
        while (!file.createNewFile()) file = File(dir, "$base (${n++})$extension")
        return file
    }

    /**
     * Publishes a copied list after each change, so subscribers never hold the live map.
     */
    private fun changed(change: () -> Unit) {
        change()
        processor.onNext(currentState)
    }

    private companion object {
        const val TAG = "FileDownloads"
    }
}
