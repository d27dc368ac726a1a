package marketplace

import com.altatix.codewriter.FileChange
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A [SkillBackend] on the file system, with paths resolved against the root. Deleting a file
 * leaves its emptied folders in place.
 */
class CachedSkillBackend(private val rootProvider: () -> Path) : SkillBackend {
    override suspend fun readFile(path: String): FileContent = runInterruptible(Dispatchers.IO) {
        val file = rootProvider().resolve(path)
        FileContent(if (Files.exists(file)) Files.readString(file) else null)
    }

    override suspend fun applyChanges(title: String, changes: List<FileChange>) = runInterruptible(Dispatchers.IO) {
        changes.forEach { change ->
            val file = rootProvider().resolve(change.path)
            val text = change.newText
            if (text == null) {
                Files.deleteIfExists(file)
            } else {
                Files.createDirectories(file.parent)
                Files.writeString(file, text)
            }
        }
    }
}
