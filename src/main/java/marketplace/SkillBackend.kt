package marketplace

import com.altatix.codewriter.FileChange

/** Reads and writes the files of one scope's skill copies. */
interface SkillBackend {
    suspend fun readFile(path: String): FileContent

    /** Applies one batch of changes, titled like "Install pdf-tools". */
    suspend fun applyChanges(title: String, changes: List<FileChange>)
}

/** A file read through a [SkillBackend]; the text is null when there is no such file. */
data class FileContent(val text: String?)
