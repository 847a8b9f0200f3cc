/*
 * Watches one file and republishes its FileObserver callbacks as Rx streams. Every raw event goes
 * to flowableEvent. A separate signal goes to flowableDeleted when a nonzero event arrives and the
 * file no longer exists. Watching starts from the constructor, and only if the file exists at that
 * moment. Serialized processors accept calls from the observer's callback thread, and the
 * flowables keep only the latest item when a subscriber falls behind.
 */
package com.lanvino.common.util

import android.os.Build
import android.os.FileObserver
import com.lanvino.common.mdm.Factories
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

class FileObserverCompact(val filePath: String) {

    val TAG = "FileObserverCompact"

    data class Event(val event: Int, val filePath: String?){}


    private val deletedFileProcessor: FlowableProcessor<GenericSignal> =
        PublishProcessor.create<GenericSignal>().toSerialized()

    private val eventFileProcessor: FlowableProcessor<Event> =
        PublishProcessor.create<Event>().toSerialized()


    private lateinit var fileObserver: FileObserver

    init {
        initialize()
    }

    /**
     * The file is watched only if it exists at this point. Otherwise fileObserver stays
     * unassigned, and stopWatching then does nothing.
     */
    fun initialize( ){
        val file = Factories.getIOFactory().newFile(filePath)
        if(!file.exists()){
            Log.w(TAG,"file do not exist, do nothing")
        }
        else {
            // The File-based constructor exists only from API 29; older versions take the path
            // string and an explicit event mask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                fileObserver = object : FileObserver(file) {
                    override fun onEvent(event: Int, path: String?) {
                        eventFileProcessor.onNext(Event(event, path))
                        // An event code of 0 is skipped. Here the observer also stops itself, so
                        // nothing more is delivered after the deletion signal.
                        if (event != 0 && !file.exists()) {
                            stopWatching()
                            deletedFileProcessor.onNext(GenericSignal)
                        }
                    }
                }
            } else {
                fileObserver = object : FileObserver(filePath, FileObserver.ALL_EVENTS) {
                    override fun onEvent(event: Int, path: String?) {
                        eventFileProcessor.onNext(Event(event, path))
                        // Below API 29 watching continues after deletion, so each later nonzero
                        // event while the file is gone emits the signal again.
                        if (event != 0 && !file.exists()) {
                            deletedFileProcessor.onNext(GenericSignal)
                        }
                    }
                }
            }
            fileObserver.startWatching()
        }
    }

    fun stopWatching(){
        // When the file was missing at start, fileObserver was never assigned, and this call does
        // nothing.
        if (::fileObserver.isInitialized) fileObserver.stopWatching()
    }

    /**
     * Each read returns a new backpressure wrapper over the same processor; subscribers see only
     * items sent after they subscribe.
     */
    val flowableDeleted: Flowable<GenericSignal> get() = deletedFileProcessor.onBackpressureLatest()
    val flowableEvent: Flowable<Event> get() = eventFileProcessor.onBackpressureLatest()
}
