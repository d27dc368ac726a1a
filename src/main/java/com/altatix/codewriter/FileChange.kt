package com.altatix.codewriter

/** One file's change: a null old text is a new file, a null new text a deletion. */
data class FileChange(
    val path: String,
    val oldText: String?,
    val newText: String?
)
