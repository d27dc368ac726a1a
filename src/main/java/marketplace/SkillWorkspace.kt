/*
 * Manages skill copies under a project root and a personal root, with each client keeping its own
 * skills directory and a JSON receipt per skill under .wtfcode/skill-receipts that records file
 * hashes. loadInventory scans both roots for skill directories or receipts. previewSkill reads one
 * copy through its scope's backend and classifies it by comparing current hashes against the
 * receipt and the bundled catalog. applyChange validates an action, builds file changes for each
 * chosen client plus the receipt, and sends them all to the backend in one call. A version hash
 * over files and receipt text lets non-install actions reject copies changed since they were
 * previewed.
 */
package marketplace

import com.altatix.client.Json
import com.altatix.codewriter.FileChange
import com.altatix.skills.SkillChange
import com.altatix.skills.SkillCopy
import com.altatix.skills.SkillInventory
import com.altatix.skills.SkillLocation
import com.altatix.skills.SkillPreview
import com.altatix.skills.SkillReceipt
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** Local skill copies and their install, inspection, removal and update. */
class SkillWorkspace(
    private val projectRootProvider: () -> Path?,
    private val projectBackend: SkillBackend,
    private val personalRoot: Path,
) {
    /**
     * The personal scope always uses this backend, rooted at the fixed personalRoot. backendFor
     * picks between it and the injected projectBackend.
     */
    private val personalBackend: CachedSkillBackend =
        CachedSkillBackend({ personalRoot })

    /**
     * Runs on the IO dispatcher because directory listing blocks.
     */
    suspend fun loadInventory(): SkillInventory = runInterruptible(Dispatchers.IO) {
        // When the provider returns null, the project entry is dropped and only personal copies
        // are listed.
        val roots = listOfNotNull(
            projectRootProvider()?.let { "project" to it },
            "personal" to personalRoot,
        ).toMap()
        val copies = mutableListOf<SkillCopy>()
        roots.forEach { (scope, root) ->
            clientSkillsDirs.forEach { (client, dirName) ->
                copies += scanCopies(root, scope, client, dirName)
            }
        }
        // Roots are reported as absolute, normalized strings, the same form resolveScopeRoot
        // produces, which applyChange compares against change.root.
        SkillInventory(SkillCatalog.packages, copies, roots.mapValues { it.value.toAbsolutePath().normalize().toString() })
    }

    /**
     * A name counts if its directory holds a regular SKILL.md that is not a link, or if a receipt
     * JSON exists for it. For example, a directory foo with SKILL.md plus a bar.json receipt
     * yields bar (receipt true) and foo (receipt false), sorted by name.
     */
    private fun scanCopies(root: Path, scope: String, client: String, dirName: String): List<SkillCopy> {
        val base = root.resolve(dirName)
        val receiptBase = root.resolve(".wtfcode/skill-receipts/$client")
        val skillNames = listDirectory(root, base)
            .filter { isInsideWithoutLinks(root, it.resolve("SKILL.md")) && Files.isRegularFile(it.resolve("SKILL.md"), LinkOption.NOFOLLOW_LINKS) }
            .map { it.fileName.toString() }
        val receiptNames = listDirectory(root, receiptBase)
            .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && it.fileName.toString().endsWith(".json") }
            .map { it.fileName.toString().removeSuffix(".json") }
            .toSet()
        val names = (skillNames + receiptNames).distinct()
        return names.filter(::isValidSkillName).filter { isInsideWithoutLinks(root, base.resolve(it)) }.sorted().map { name ->
            SkillCopy(SkillLocation(name, client, scope), base.resolve(name).toString(), name in receiptNames)
        }
    }

    /**
     * Yields an empty list, rather than throwing, for a missing path, a non-directory, or a path
     * outside root or reached through a link.
     */
    private fun listDirectory(root: Path, dir: Path): List<Path> =
        if (isInsideWithoutLinks(root, dir) && Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) Files.list(dir).use { it.toList() } else emptyList()

    suspend fun previewSkill(location: SkillLocation): SkillPreview = withContext(Dispatchers.IO) {
        val root = resolveScopeRoot(location.scope)
        val backend = backendFor(location.scope)
        val dir = skillDir(root, location)
        val receiptJson = readFileText(backend, checkedPath(root, receiptPath(root, location)))
        val receipt = parseReceipt(receiptJson)
        val files = hashFiles(backend, root, dir, receipt)
        // Without a receipt only SKILL.md is read, so a missing receipt plus a missing SKILL.md
        // leaves nothing to show.
        if (receipt == null && "SKILL.md" !in files) throw ApiException(404, "The skill was removed.")
        // Branch order matters: a receipted copy missing SKILL.md reports Missing instructions
        // before any hash comparison.
        val status = when {
            receipt == null -> "Existing"
            "SKILL.md" !in files -> "Missing instructions"
            // Any edited, added or deleted tracked file makes the sorted hash map differ from the
            // receipt.
            normalizeHashes(files) != receipt.hashes -> "Locally modified"
            // An unmodified bundled copy is Bundled only while it equals the current catalog
            // files; otherwise the catalog has moved on and it shows Update available.
            receipt.bundled && SkillCatalog.packages.any { it.name == location.name && it.files == files } -> "Bundled"
            receipt.bundled -> "Update available"
            receipt.source != null -> "Imported"
            else -> "Custom"
        }
        SkillPreview(location, files, computeVersion(files, receiptJson), status, receipt?.bundled == true, receipt?.source)
    }

    suspend fun applyChange(change: SkillChange): Boolean = withContext(Dispatchers.IO) {
        val root = resolveScopeRoot(change.scope)
        // Rejects the change if the scope root resolved now differs from the one the caller saw in
        // the inventory.
        if (root.toString() != change.root) throw ApiException(409, "The destination changed. Reopen the marketplace.")
        // An empty list is refused, and so is a list with duplicates, which would build two change
        // sets for the same files.
        if (change.clients.isEmpty() || change.clients.distinct() != change.clients) throw ApiException(400, "Choose a client.")
        val backend = backendFor(change.scope)
        val changes = change.clients.flatMap { client ->
            buildFileChanges(backend, root, SkillLocation(change.name, client, change.scope), change)
        }
        // For example, action install on skill foo gives the message "Install foo".
        backend.applyChanges("${change.action.replaceFirstChar { it.uppercase() }} ${change.name}", changes)
        true
    }

    private suspend fun buildFileChanges(
        backend: SkillBackend,
        root: Path,
        location: SkillLocation,
        change: SkillChange,
    ): List<FileChange> {
        val dir = skillDir(root, location)
        val receiptPath = checkedPath(root, receiptPath(root, location))
        val receiptJson = readFileText(backend, receiptPath)
        val receipt = parseReceipt(receiptJson)
        val current = hashFiles(backend, root, dir, receipt)
        // New-copy actions need an untouched destination: no tracked files, no receipt and no
        // relevant directory entries.
        if (change.action in setOf("install", "create", "import") && (current.isNotEmpty() || receiptJson != null || isInUse(dir))) {
            throw ApiException(409, "$dir is already in use. Inspect its copy in Installed or choose another destination.")
        }
        // Every other action needs a receipt and the exact version from the preview; any edit to
        // the files or the receipt text since then alters it.
        if (change.action !in setOf("install", "create", "import") && (receiptJson == null || computeVersion(current, receiptJson) != change.version)) {
            throw ApiException(409, "The copy changed or is unmanaged. Inspect it again.")
        }
        if (change.action == "update" && receipt?.bundled != true)
            throw ApiException(409, "Only a bundled installation has catalog updates.")
        val next = when (change.action) {
            "create", "import" -> mapOf("SKILL.md" to change.text.orEmpty())
            "remove" -> emptyMap()
            "edit" -> {
                // Edit may only replace a tracked file or SKILL.md; adding to current keeps every
                // other file unchanged.
                if (change.file !in current && change.file != "SKILL.md")
                    throw ApiException(400, "Choose an installed file.")
                current + (change.file to change.text.orEmpty())
            }
            "update", "install" -> SkillCatalog.packages.firstOrNull { it.name == location.name }?.files
                ?: throw ApiException(404, "No bundled skill named ${location.name}.")
            else -> throw ApiException(400, "Unknown skill action.")
        }
        next["SKILL.md"]?.let { SkillCatalog.extractDescription(location.name, it) }
        // The key union yields deletions (next null) for files absent from next and creations (old
        // null) for new ones, so remove deletes every tracked file.
        val changes = (current.keys + next.keys).map { path ->
            FileChange(checkedPath(root, dir.resolve(path)).toString(), current[path], next[path])
        }
        // install and update mark the receipt bundled, create does not, and import records the
        // validated source. Edit keeps the old receipt, so a content-changing edit later previews
        // as Locally modified.
        val receiptNext = when (change.action) {
            "remove" -> null
            "import" -> Json.write(SkillReceipt(false, normalizeHashes(next), SkillPreviewService.validatePublicUrl(change.source.orEmpty()).toString()))
            "edit" -> receiptJson
            else -> Json.write(SkillReceipt(change.action != "create", normalizeHashes(next)))
        }
        return changes + FileChange(receiptPath.toString(), receiptJson, receiptNext)
    }

    /**
     * Walks the directory and one level below; an entry counts per isRelevantEntry.
     */
    private fun isInUse(dir: Path): Boolean = Files.exists(dir, LinkOption.NOFOLLOW_LINKS) &&
        Files.walk(dir, 2).use { paths -> paths.anyMatch { it.isRelevantEntry(dir) } }

    /**
     * Malformed JSON, a missing SKILL.md hash or an invalid tracked path all throw instead of
     * returning null.
     */
    private fun parseReceipt(json: String?): SkillReceipt? {
        if (json == null) return null
        val receipt = runCatching { Json.mapper.readValue(json, SkillReceipt::class.java) }
            .getOrElse { throw ApiException(422, "Invalid installation receipt.") }
        if ("SKILL.md" !in receipt.hashes || receipt.hashes.keys.any { !SkillCatalog.isValidFilePath(it) })
            throw ApiException(422, "Invalid file in installation receipt.")
        return receipt
    }

    private suspend fun hashFiles(
        backend: SkillBackend,
        root: Path,
        dir: Path,
        receipt: SkillReceipt?,
    ): Map<String, String> {
        // Files that do not exist are dropped, so the map holds only files currently present.
        val paths = receipt?.hashes?.keys ?: setOf("SKILL.md")
        return paths.mapNotNull { path ->
            val file = checkedPath(root, dir.resolve(path))
            readFileText(backend, file)?.let { path to it }
        }.toMap()
    }

    private suspend fun readFileText(backend: SkillBackend, path: Path): String? {
        // Existence is checked without following links; content comes through the backend.
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) return null
        return backend.readFile(path.toString()).text
    }

    /**
     * Sorting keeps key order stable, so both map equality and the JSON used in computeVersion are
     * deterministic.
     */
    private fun normalizeHashes(files: Map<String, String>): Map<String, String> =
        files.toSortedMap().mapValues { SkillCatalog.sha256Hex(it.value) }

    /**
     * A missing receipt contributes an empty string after the newline.
     */
    private fun computeVersion(files: Map<String, String>, receiptJson: String?): String =
        SkillCatalog.sha256Hex(Json.write(normalizeHashes(files)) + "\n" + receiptJson.orEmpty())

    private fun isValidSkillName(name: String): Boolean = name.length in 1..64 &&
        SkillCatalog.slugPattern.matches(name)

    /**
     * Normalizing to an absolute path lets the startsWith checks compare paths of the same form.
     */
    private fun resolveScopeRoot(scope: String): Path =
        when (scope) {
            "project" -> projectRootProvider() ?: throw ApiException(409, "Open a project first.")
            "personal" -> personalRoot
            else -> throw ApiException(400, "Choose project or personal scope.")
        }.toAbsolutePath().normalize()

    private fun backendFor(scope: String): SkillBackend =
        if (scope == "project") projectBackend else personalBackend

    /**
     * Validates both the name and the client before any path is built from them.
     */
    private fun skillDir(root: Path, location: SkillLocation): Path {
        if (!isValidSkillName(location.name))
            throw ApiException(422, "Use up to 64 lowercase letters, digits and single hyphens for the skill name.")
        val dirName = clientSkillsDirs[location.client]
            ?: throw ApiException(400, "Choose Claude Code or Codex.")
        return root.resolve(dirName).resolve(location.name).let { checkedPath(root, it) }
    }

    private fun receiptPath(root: Path, location: SkillLocation): Path =
        root.resolve(".wtfcode/skill-receipts/${location.client}/${location.name}.json")

    private fun checkedPath(root: Path, path: Path): Path {
        // Also thrown for a path outside root, not only for one crossing a link.
        if (!isInsideWithoutLinks(root, path)) throw ApiException(403, "A skill path is a symbolic link: $path")
        return path
    }

    // True when the path lies under root and no element between it and root is a symbolic link.
    private fun isInsideWithoutLinks(root: Path, path: Path): Boolean {
        // startsWith compares whole name elements, so /a/bc is not inside /a/b.
        if (!path.startsWith(root)) return false
        var current: Path? = path
        // The loop stops at root, so links at or above root are not checked.
        while (current != null && current != root) {
            if (Files.isSymbolicLink(current)) return false
            current = current.parent
        }
        return true
    }

    /**
     * Everything except the directory itself counts, and a references subdirectory counts only by
     * what it contains; a plain file named references still counts.
     */
    private fun Path.isRelevantEntry(dir: Path): Boolean =
        this != dir && (this != dir.resolve("references") || !Files.isDirectory(this, LinkOption.NOFOLLOW_LINKS))

    private companion object {
        // Client keys select the directory relative to each root and also name the receipt
        // subdirectory.
        private val clientSkillsDirs = mapOf(
            "claude" to ".claude/skills",
            "codex" to ".agents/skills",
        )
    }
}
