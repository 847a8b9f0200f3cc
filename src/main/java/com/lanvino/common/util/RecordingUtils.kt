package com.lanvino.common.util

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File

object RecordingUtils {
    private const val TAG = "RecordingUtils"

    /**
     * Length of a call recording, named as stored in the call log: a file in the app's external files folder.
     * 0 when the file cannot be read as media.
     */
    @JvmStatic fun getDurationMillis(context: Context, fileName: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(File(context.getExternalFilesDir(null), fileName).path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
        } catch (e: RuntimeException) {
            Log.w(TAG, "cannot read recording $fileName: $e")
            0
        } finally {
            retriever.release()
        }
    }
}
