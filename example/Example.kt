import com.altatix.skills.SkillChange
import com.altatix.skills.SkillLocation
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import marketplace.CachedSkillBackend
import marketplace.SkillWorkspace

/**
 * Plays the app's part: installs the bundled pdf-tools skill for Claude Code in a project
 * folder and prints the installed copy. Arguments: the project folder, the personal folder.
 */
fun main(args: Array<String>) = runBlocking {
    val project = Path.of(args[0])
    val workspace = SkillWorkspace({ project }, CachedSkillBackend({ project }), Path.of(args[1]))
    val inventory = workspace.loadInventory()
    println("Catalog: ${inventory.catalog.joinToString { it.name }}")
    val location = SkillLocation("pdf-tools", "claude", "project")
    workspace.applyChange(SkillChange("install", location.name, listOf(location.client), location.scope, inventory.roots.getValue("project")))
    val preview = workspace.previewSkill(location)
    println("${location.name} for ${location.client} in the ${location.scope} scope: ${preview.state}, version ${preview.version}")
    preview.files.keys.forEach { println("  $it") }
}
