package snapandsend

private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic")

/** Whether a file of this extension (lower case, without dot) is an image. */
fun itsAnImage(extension: String): Boolean = extension in imageExtensions
