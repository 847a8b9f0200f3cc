package com.lanvino.common.storage

import android.content.Context
import java.io.File

/** Files of the app's external files folder (e.g. call recordings). */
object ExternalStorage {
    /** Deletes the file; false when it could not be deleted (or was not there). */
    fun deleteFile(context: Context, fileName: String) = File(context.getExternalFilesDir(null), fileName).delete()
}
