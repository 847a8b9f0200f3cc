package filenamehelper

/** "Photo.JPG" has the extension "jpg"; no dot, no extension (""). */
fun String.getExtension(): String = substringAfterLast('.', "").lowercase()
