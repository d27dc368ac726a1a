/*
 * Drives SkillPreviewService.buildPreview against a PublicWebStub that serves files written into a
 * temporary folder, so every fetch stays local. Each test writes pages with put, previews a link
 * and checks the entries, items or skill it yields, or the status of the ApiException it throws.
 * Some tests swap the stub's fetcher for a lambda to fake API answers. The last test goes through
 * fetchPreview to see the tracker record the failure.
 */
package marketplace

import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import org.junit.jupiter.api.io.TempDir
import stubs.PublicWebStub

class SkillPreviewServiceTest {
    @TempDir
    lateinit var web: Path

    private val tracker = ActivityTracker()
    private val service = SkillPreviewService(tracker)
    /**
     * Lazy because JUnit sets the TempDir field only after the instance is built, so reading web
     * in an initializer would fail.
     */
    private val stub by lazy { PublicWebStub(web) }

    /**
     * Writes under <host>/<path> in the temp folder, the layout the stub serves.
     */
    private fun put(path: String, text: String) {
        val file = web.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    private fun skillText(name: String) = "---\nname: $name\ndescription: Fills PDF forms.\n---\nBody\n"

    private fun preview(url: String, fetch: (HttpUrl, Int) -> Pair<HttpUrl, String> = stub::fetch) = service.buildPreview(url, fetch)

    private fun refusal(url: String, fetch: (HttpUrl, Int) -> Pair<HttpUrl, String> = stub::fetch) =
        assertFailsWith<ApiException> { preview(url, fetch) }.statusCode

    @Test
    fun `a repository link lists every SKILL md`() {
        put("raw.githubusercontent.com/o/r/HEAD/SKILL.md", skillText("r"))
        put("raw.githubusercontent.com/o/r/HEAD/skills/pdf/SKILL.md", skillText("pdf"))
        put("raw.githubusercontent.com/o/r/HEAD/skills/pdf/references/forms.md", "Forms")

        // The link names no ref, so the files sit under HEAD; only the two SKILL.md files become
        // entries, keyed by repository path and pointing at blob URLs, and references/forms.md is
        // not listed.
        val result = preview("https://github.com/o/r")
        assertEquals(
            mapOf(
                "SKILL.md" to "https://github.com/o/r/blob/HEAD/SKILL.md",
                "skills/pdf/SKILL.md" to "https://github.com/o/r/blob/HEAD/skills/pdf/SKILL.md",
            ),
            result.entries,
        )
        // Item titles come from each frontmatter name, so the root skill is titled r.
        assertEquals(listOf("r" to "o/r", "pdf" to "o/r"), result.items.map { it.title to it.repository })
    }

    @Test
    fun `a folder link previews its skill and a blob link needs a valid name`() {
        put("raw.githubusercontent.com/o/r/main/skills/pdf/SKILL.md", skillText("pdf"))
        put("raw.githubusercontent.com/o/r/main/skills/bad/SKILL.md", skillText("Bad_Name"))

        // The folder holds only SKILL.md, so the preview's files map has that single entry with
        // the full text.
        val skill = preview("https://github.com/o/r/tree/main/skills/pdf").skill!!
        assertEquals(Triple("pdf", "Fills PDF forms.", mapOf("SKILL.md" to skillText("pdf"))), Triple(skill.name, skill.description, skill.files))
        assertEquals(422, refusal("https://github.com/o/r/blob/main/skills/bad/SKILL.md"))
    }

    @Test
    fun `a web page gives its skill links as items`() {
        put(
            "skills.sh/trending",
            """<html><body>
            <a href="/o/r/pdf"><span>1</span><h3>pdf</h3><div aria-label="Weekly installs: 1,200, 900"><span>12.5K</span></div></a>
            <a href="https://github.com/a/b">b</a>
            <a href="https://example.com/about">About</a>
            </body></html>""",
        )
        put("example.com/empty", "<html><a href=\"https://example.com/about\">About</a></html>")

        val items = preview("https://skills.sh/trending").items
        // The relative link is resolved against skills.sh, the GitHub repository link is kept and
        // the example.com link is dropped.
        assertEquals(listOf("https://skills.sh/o/r/pdf", "https://github.com/a/b"), items.map { it.url })
        val ranked = items.first()
        // The rank comes from the first span, the installs stay the text 12.5K, and the weekly
        // figures 1200 and 900 are read from the aria-label with their thousands separators
        // dropped.
        assertEquals(listOf("pdf", "o/r", 1, "12.5K", listOf(1200L, 900L)), listOf(ranked.title, ranked.repository, ranked.rank, ranked.installs, ranked.weekly))
        assertEquals("b" to "a/b", items.last().title to items.last().repository)
        // A page whose only link is not a skill link gives no items and is refused.
        assertEquals(422, refusal("https://example.com/empty"))
    }

    @Test
    fun `a missing tree falls back to the folder's SKILL md and a truncated tree is refused`() {
        put("raw.githubusercontent.com/o/r/main/skills/pdf/SKILL.md", skillText("pdf"))
        // Answers 404 for every trees API call, so the folder preview must fall back to reading
        // the folder's SKILL.md directly.
        val noTrees = { url: HttpUrl, cap: Int ->
            if (url.host == "api.github.com") throw ApiException(404, "HTTP 404") else stub.fetch(url, cap)
        }
        assertEquals("pdf", preview("https://github.com/o/r/tree/main/skills/pdf", noTrees).skill?.name)

        // Returns a truncated tree for any URL, which the repository listing refuses rather than
        // showing a partial list.
        val truncated = { url: HttpUrl, _: Int -> url to """{"tree":[{"path":"a/SKILL.md","type":"blob"}],"truncated":true}""" }
        assertEquals(422, refusal("https://github.com/o/r", truncated))
    }

    @Test
    fun `only public HTTPS links and public addresses are accepted`() {
        listOf(
            "http://example.com/a", "https://example.com:8443/a", "https://user:pw@example.com/a", "https://example.com/a?x=1",
            "https://93.184.216.34/a", "https://[2606:4700::1]/a", "https://localhost/a", "not a link",
        ).forEach { assertEquals(422, assertFailsWith<ApiException>(it) { SkillPreviewService.validatePublicUrl(it) }.statusCode) }
        assertEquals("https://example.com/a", SkillPreviewService.validatePublicUrl(" https://example.com/a#top ").toString())

        listOf(
            "127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1", "100.64.0.1", "0.1.2.3", "192.0.2.1",
            "198.18.0.1", "198.51.100.1", "203.0.113.1", "224.0.0.1", "::1", "fe80::1", "fc00::1", "2001:db8::1", "2002::1",
        ).forEach { assertFalse(SkillPreviewService.isPublicAddress(InetAddress.getByName(it)), it) }
        listOf("93.184.216.34", "2606:4700::1").forEach { assertTrue(SkillPreviewService.isPublicAddress(InetAddress.getByName(it)), it) }
    }

    @Test
    fun `a refused link fails the tracked activity`() = runBlocking<Unit> {
        // The tracker is shared with the service, so after the refusal it holds exactly one
        // activity, failed with the exception's message.
        val error = assertFailsWith<ApiException> { service.fetchPreview("http://example.com/SKILL.md") }
        assertEquals(422, error.statusCode)
        val activity = tracker.activities.single()
        assertEquals("failed" to error.message, activity.state to activity.message)
    }
}
