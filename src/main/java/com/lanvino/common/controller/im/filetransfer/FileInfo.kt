package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.OpenableColumns
import com.bumptech.glide.RequestBuilder
import com.lanvino.common.modules.glide.GlideRequests
import java.io.File

/** A file to send or show: a path, or a content Uri (e.g. picked from another app). */
sealed class FileInfo {
    abstract val pathOrUriAsString: String

    data class FilePath(val path: String) : FileInfo() {
        override val pathOrUriAsString get() = path
    }

    data class ContentUri(val uri: Uri) : FileInfo() {
        override val pathOrUriAsString: String get() = uri.toString()
    }

    /** The file's path; a content Uri is copied into the cache first, under its shown name. Null when it cannot be read. */
    fun localPath(context: Context): String? = when (this) {
        is FilePath -> path
        is ContentUri -> runCatching {
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
            val copy = File(context.cacheDir, File(name).name.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "file")
            context.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            copy.path
        }.getOrNull()
    }

    companion object {
        /** A Uri for "scheme://...", else a path; null for a blank string. */
        fun from(pathOrUri: String): FileInfo? = when {
            pathOrUri.isBlank() -> null
            "://" in pathOrUri -> ContentUri(Uri.parse(pathOrUri))
            else -> FilePath(pathOrUri)
        }

        /** The authority of the app's FileProvider (as the manifest declares it). */
        fun getFileProviderAuthority(context: Context) = "${context.packageName}.fileprovider"
    }
}

/** Loads the file into an image request. */
fun GlideRequests.loadFileInfo(fileInfo: FileInfo?): RequestBuilder<Drawable> = when (fileInfo) {
    is FileInfo.FilePath -> load(File(fileInfo.path))
    is FileInfo.ContentUri -> load(fileInfo.uri)
    null -> load(null as Any?)
}
