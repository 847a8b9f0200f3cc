package com.lanvino.common.storage

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.util.Log
import java.io.File

/** The device's shared media collections. */
object MediaStoreStorage {
    /** Copies a photo taken in the app into the device's pictures, so the gallery shows it; its new Uri, or null. */
    fun copyPhotoToMediaStore(context: Context, contentResolver: ContentResolver, photo: FileInfo.FilePath): Uri? {
        val file = File(photo.path)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        return runCatching {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.also { uri ->
                contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
        }.onFailure { Log.w("MediaStoreStorage", "Photo not copied to ${context.packageName}'s pictures", it) }.getOrNull()
    }
}
