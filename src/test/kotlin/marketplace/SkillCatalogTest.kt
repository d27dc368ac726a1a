/*
 * Checks SkillCatalog's bundled packages, its frontmatter parsing and its file path rule by
 * feeding fixed inputs to its static members and comparing results or status codes.
 */
package marketplace

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SkillCatalogTest {
    /**
     * Wraps the frontmatter in opening and closing fences with a body after, so each case differs
     * only in its YAML.
     */
    private fun skill(frontmatter: String) = "---\n$frontmatter\n---\nBody\n"

    @Test
    fun `bundled catalog loads every skill with its files and description`() {
        val packages = SkillCatalog.packages.associateBy { it.name }
        assertEquals(setOf("commit-messages", "pdf-tools"), packages.keys)
        assertEquals(setOf("SKILL.md", "references/forms.md"), packages.getValue("pdf-tools").files.keys)
        assertTrue(packages.getValue("commit-messages").description.startsWith("Write clear git commit messages."))
    }

    @Test
    fun `frontmatter must be fenced valid YAML naming the folder with a bounded description`() {
        val refused = listOf(
            "name: a\ndescription: b\n",
            "---\nname: a\ndescription: b\n",
            skill("name: [a"),
            skill("name: a\nname: a\ndescription: b"),
            skill("name: other\ndescription: b"),
            skill("name: a\ndescription: \"\""),
            skill("name: a\ndescription: ${"x".repeat(1025)}"),
        )
        // In order, the texts lack both fences, lack the closing fence, hold broken YAML, repeat a
        // key, name another folder, give an empty description and give 1025 characters; each must
        // be refused with 422.
        refused.forEach { assertEquals(422, assertFailsWith<ApiException> { SkillCatalog.extractDescription("a", it) }.statusCode) }
        // 1024 characters is the longest description accepted, one short of the refused case
        // above.
        assertEquals("x".repeat(1024), SkillCatalog.extractDescription("a", skill("name: a\ndescription: ${"x".repeat(1024)}")))
    }

    @Test
    fun `file paths are SKILL md or one shallow slug reference`() {
        assertTrue(SkillCatalog.isValidFilePath("SKILL.md"))
        assertTrue(SkillCatalog.isValidFilePath("references/fill-forms2.md"))
        // Refused in turn are a root file other than SKILL.md, a nested reference, uppercase
        // letters, a doubled hyphen and a file that is not .md.
        listOf("notes.md", "references/a/b.md", "references/Forms.md", "references/a--b.md", "references/a.txt")
            .forEach { assertFalse(SkillCatalog.isValidFilePath(it), it) }
    }
}
