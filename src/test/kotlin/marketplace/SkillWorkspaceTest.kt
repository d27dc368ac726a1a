/*
 * Exercises SkillWorkspace end to end on two temporary folders, one for the project scope and one
 * for the personal scope, with a CachedSkillBackend writing into the project. Each test applies
 * SkillChange requests built by the change helper. It then reads results back through
 * loadInventory, previewSkill or the files on disk. Finally it checks the copy's state label or
 * the status of the refusing ApiException.
 */
package marketplace

import com.altatix.client.Json
import com.altatix.skills.SkillChange
import com.altatix.skills.SkillLocation
import com.altatix.skills.SkillReceipt
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SkillWorkspaceTest {
    @TempDir
    lateinit var project: Path

    @TempDir
    lateinit var personal: Path

    /**
     * Lazy so that both TempDir fields are set before personal is passed in; the root lambdas read
     * project later anyway.
     */
    private val workspace by lazy { SkillWorkspace({ project }, CachedSkillBackend({ project }), personal) }

    private fun skillText(name: String, description: String = "A test skill.") = "---\nname: $name\ndescription: $description\n---\nBody\n"

    /**
     * The root defaults to the folder of the given scope, so a test must pass it explicitly to
     * name a root that does not match.
     */
    private fun change(
        action: String,
        name: String,
        clients: List<String> = listOf("claude"),
        version: String? = null,
        text: String? = null,
        source: String? = null,
        scope: String = "project",
        root: Path = if (scope == "personal") personal else project,
    ) = SkillChange(action, name, clients, scope, root.toString(), version, text, source = source)

    private suspend fun preview(name: String, client: String = "claude", scope: String = "project") =
        workspace.previewSkill(SkillLocation(name, client, scope))

    private suspend fun refusal(change: SkillChange) =
        assertFailsWith<ApiException> { workspace.applyChange(change) }.statusCode

    @Test
    fun `install for two clients gives managed bundled copies with their receipts`() = runBlocking<Unit> {
        // One install covers both clients, and the managed copies come back in the order the
        // clients were given.
        workspace.applyChange(change("install", "pdf-tools", listOf("claude", "codex")))

        val copies = workspace.loadInventory().copies
        assertEquals(listOf("claude", "codex"), copies.filter { it.managed }.map { it.location.client })
        // Each client gets its own skill folder and its own receipt under
        // .wtfcode/skill-receipts/<client>/, and forms.md shows that reference files are copied
        // too.
        for ((client, dir) in listOf("claude" to ".claude/skills", "codex" to ".agents/skills")) {
            assertEquals("Bundled", preview("pdf-tools", client).state)
            assertTrue(Files.isRegularFile(project.resolve("$dir/pdf-tools/references/forms.md")))
            assertTrue(Files.isRegularFile(project.resolve(".wtfcode/skill-receipts/$client/pdf-tools.json")))
        }
    }

    @Test
    fun `create gives a custom copy and import an imported one from a public link only`() = runBlocking<Unit> {
        workspace.applyChange(change("create", "notes", text = skillText("notes"), scope = "personal"))
        assertEquals("Custom", preview("notes", scope = "personal").state)

        val source = "https://example.com/skills/review/SKILL.md"
        // An https source is recorded with the imported copy; the http source below is refused
        // with 422.
        workspace.applyChange(change("import", "review", text = skillText("review"), source = source))
        val imported = preview("review")
        assertEquals("Imported" to source, imported.state to imported.source)

        assertEquals(422, refusal(change("import", "other", text = skillText("other"), source = "http://example.com/SKILL.md")))
    }

    @Test
    fun `edit marks the copy locally modified and refuses a stale version`() = runBlocking<Unit> {
        workspace.applyChange(change("install", "commit-messages"))
        // The preview's version is the expected state for later changes; after the edit it no
        // longer matches, so replaying it gives 409.
        val before = preview("commit-messages").version

        workspace.applyChange(change("edit", "commit-messages", version = before, text = skillText("commit-messages", "Edited.")))
        assertEquals("Locally modified", preview("commit-messages").state)
        assertEquals(409, refusal(change("edit", "commit-messages", version = before, text = skillText("commit-messages"))))
    }

    @Test
    fun `update brings an outdated bundled copy back to the catalog`() = runBlocking<Unit> {
        workspace.applyChange(change("install", "commit-messages"))
        val old = skillText("commit-messages", "An older release.")
        // Replacing SKILL.md and writing a receipt whose only hash matches the new text makes the
        // copy look untouched since install yet different from the catalog, which is the Update
        // available case.
        Files.writeString(project.resolve(".claude/skills/commit-messages/SKILL.md"), old)
        Files.writeString(
            project.resolve(".wtfcode/skill-receipts/claude/commit-messages.json"),
            Json.write(SkillReceipt(true, mapOf("SKILL.md" to SkillCatalog.sha256Hex(old)))),
        )
        val outdated = preview("commit-messages")
        assertEquals("Update available", outdated.state)

        workspace.applyChange(change("update", "commit-messages", version = outdated.version))
        assertEquals("Bundled", preview("commit-messages").state)
    }

    @Test
    fun `remove takes the copy out of the inventory`() = runBlocking<Unit> {
        workspace.applyChange(change("install", "pdf-tools"))
        // Remove also needs the current version, read just before.
        workspace.applyChange(change("remove", "pdf-tools", version = preview("pdf-tools").version))

        assertTrue(workspace.loadInventory().copies.isEmpty())
        assertEquals(404, assertFailsWith<ApiException> { preview("pdf-tools") }.statusCode)
        // The emptied folder stays behind and is free for a new install.
        workspace.applyChange(change("install", "pdf-tools"))
    }

    @Test
    fun `workspace refuses taken folders, links, moved roots and bad destinations`() = runBlocking<Unit> {
        // A folder holding a file the workspace did not write blocks the install with 409.
        Files.createDirectories(project.resolve(".claude/skills/pdf-tools"))
        Files.writeString(project.resolve(".claude/skills/pdf-tools/notes.txt"), "mine")
        assertEquals(409, refusal(change("install", "pdf-tools")))

        Files.createDirectories(project.resolve(".claude/skills/mine"))
        Files.writeString(project.resolve(".claude/skills/mine/SKILL.md"), skillText("mine"))
        // A hand-made folder with a valid SKILL.md is listed but not managed, and it previews as
        // Existing.
        assertFalse(workspace.loadInventory().copies.single { it.location.name == "mine" }.managed)
        assertEquals("Existing", preview("mine").state)

        // The skill folder is a symbolic link to the personal folder, and creating through it is
        // refused with 403.
        Files.createSymbolicLink(project.resolve(".claude/skills/linked"), personal)
        assertEquals(403, refusal(change("create", "linked", text = skillText("linked"))))

        // A personal root given for the project scope is a conflict (409); an empty, duplicated or
        // unknown client list and an unknown scope are bad requests (400).
        assertEquals(409, refusal(change("install", "commit-messages", root = personal)))
        assertEquals(400, refusal(change("install", "commit-messages", clients = emptyList())))
        assertEquals(400, refusal(change("install", "commit-messages", clients = listOf("claude", "claude"))))
        assertEquals(400, refusal(change("install", "commit-messages", clients = listOf("cursor"))))
        assertEquals(400, refusal(change("install", "commit-messages", scope = "team")))
    }
}
