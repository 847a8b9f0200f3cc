package com.lanvino.common.snapandsend

import android.content.Context
import android.os.Environment
import java.io.File

/** Where photos taken to send are kept: the app's own pictures folder. */
class PhotosDirectory(private val context: Context) {
    val directory: File
        get() = (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context.filesDir, "Pictures")).apply { mkdirs() }
}
