/*
 * Loads the built-in skill catalog from classpath resources under /marketplace and validates every
 * entry. packages reads catalog.json lazily. Each manifest name must match slugPattern, and each
 * file must pass isValidFilePath and hash to its listed SHA-256. The description comes from
 * SKILL.md frontmatter. Catalog faults fail via check, while frontmatter faults throw ApiException
 * 422.
 */
package marketplace

import com.altatix.client.Json
import com.altatix.skills.SkillManifest
import com.altatix.skills.SkillPackage
import java.security.MessageDigest
import java.util.HexFormat
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object SkillCatalog {
    /**
     * Built on first access; if loading throws, the value is not cached and the next access
     * retries.
     */
    val packages: List<SkillPackage> by lazy { loadCatalog() }
    /**
     * Lowercase alphanumeric runs joined by single hyphens: "pdf-tools" matches, while
     * "pdf--tools" and "-pdf" do not.
     */
    val slugPattern = Regex("[a-z0-9]+(?:-[a-z0-9]+)*")

    /** SKILL.md is fixed; references must be one shallow, slug-named markdown stem. */
    fun isValidFilePath(path: String): Boolean =
        path == "SKILL.md" || (path.startsWith("references/") &&
            path.endsWith(".md") &&
            slugPattern.matches(path.removePrefix("references/").removeSuffix(".md")))

    /**
     * The leading slash resolves from the classpath root; a missing resource throws
     * IllegalStateException.
     */
    private fun readResource(name: String) = checkNotNull(javaClass.getResourceAsStream("/marketplace/$name"))
        .bufferedReader().use { it.readText() }

    /**
     * Digests the string's UTF-8 bytes and returns lowercase hex.
     */
    fun sha256Hex(input: String): String = HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray()),
    )

    fun parseFrontmatter(content: String): Map<*, *> {
        val lines = content.lines()
        // Starts at index 1 so the opening delimiter cannot also close the block; lines must be
        // exactly "---".
        val end = (1 until lines.size).firstOrNull { lines[it] == "---" }
        if (lines.first() != "---" || end == null) {
            throw ApiException(422, "Start SKILL.md with YAML frontmatter between --- lines.")
        }
        return runCatching {
            val options = LoaderOptions().apply { isAllowDuplicateKeys = false }
            // Bad YAML, duplicate keys or a non-map document all end up null here and become the
            // 422.
            Yaml(SafeConstructor(options)).load<Any?>(lines.subList(1, end).joinToString("\n")) as? Map<*, *>
        }.getOrNull() ?: throw ApiException(422, "Invalid YAML frontmatter in SKILL.md.")
    }

    fun extractDescription(name: String, content: String): String {
        val frontmatter = parseFrontmatter(content)
        // A non-string name never equals the folder name, so it fails too.
        if (frontmatter["name"] != name) {
            throw ApiException(422, "The frontmatter name must match the folder '$name'.")
        }
        val description = frontmatter["description"] as? String
        // The length counts UTF-16 code units.
        if (description.isNullOrBlank() || description.length > 1024) {
            throw ApiException(422, "Provide a description of 1 to 1024 characters.")
        }
        return description
    }

    private fun loadCatalog(): List<SkillPackage> {
        val manifests = Json.mapper.readValue(
            readResource("catalog.json"), Array<SkillManifest>::class.java
        )
        return manifests.map { manifest ->
            check(slugPattern.matches(manifest.name))
            val files = manifest.files.mapValues { (path, expected) ->
                check(isValidFilePath(path))
                val content = readResource("${manifest.name}/$path")
                check(sha256Hex(content) == expected) {
                    "Invalid catalog digest for ${manifest.name}/$path."
                }
                content
            }
            // getValue throws if the manifest lists no SKILL.md.
            SkillPackage(
                manifest.name,
                manifest.title,
                manifest.category,
                extractDescription(manifest.name, files.getValue("SKILL.md")),
                files,
            )
        }
    }
}
