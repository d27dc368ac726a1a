/*
 * Turns a pasted HTTPS link into a skill import preview: a GitHub repository or tree listing, a
 * single SKILL.md file, or the skill links found on an HTML page. fetchPreview runs the blocking
 * work on the IO dispatcher under a tracked work item and reports success, cancellation or a
 * classified failure. buildPreview sorts the link by host and path, takes its fetch function as a
 * parameter, and calls itself again when a tree link turns out to name one skill.
 * fetchWithRedirects uses a client whose DNS resolver returns only public addresses, and it
 * follows redirects by hand so each hop passes validatePublicUrl again.
 */
package marketplace

import com.altatix.client.Json
import com.altatix.notification.Work
import com.altatix.skills.SkillLinkPreview
import com.altatix.skills.SkillPackage
import com.altatix.skills.SkillSourceItem
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class SkillPreviewService(private val tracker: ActivityTracker) {

    suspend fun fetchPreview(url: String): SkillLinkPreview = tracker.begin(Work("skill-fetch", "Skill preview")).run {
        runCatching {
            // runInterruptible lets coroutine cancellation interrupt the blocking HTTP call;
            // complete is reached only when previewUrl returns normally.
            runInterruptible(Dispatchers.IO) { previewUrl(url) }.also { complete("") }
        }.getOrElse {
            // Cancellation and interruption are marked as cancelled rather than failed, then
            // rethrown so the caller's coroutine still sees them.
            if (it is CancellationException || it is InterruptedException) {
                cancel()
                throw it
            }
            fail(ErrorClassifier.classify(it))
            throw it
        }
    }

    private fun previewUrl(value: String): SkillLinkPreview = buildPreview(value, Companion::fetchWithRedirects)
    /**
     * The fetch function gets a URL and a byte cap, and returns the final URL after redirects
     * together with the decoded body.
     */
    fun buildPreview(value: String, fetch: (HttpUrl, Int) -> Pair<HttpUrl, String>): SkillLinkPreview {
        val link = validatePublicUrl(value)
        val parts = link.pathSegments.dropLastWhile(String::isEmpty)
        // Covers repository roots and tree links; for example, github.com/o/r/tree/main/skills/x
        // gives parts [o, r, tree, main, skills, x].
        if (link.host == "github.com" && (parts.size == 2 || parts.size >= 4 && parts[2] == "tree")) {
            val owner = parts[0]
            val repo = parts[1].removeSuffix(".git")
            val ref = parts.getOrNull(3) ?: "HEAD"
            val rest = parts.drop(4)
            // In that example ref is main, rest is [skills, x] and requestRef is "main:skills/x",
            // sent as one encoded path segment of the trees API.
            val requestRef = if (rest.isEmpty()) ref else "$ref:${rest.joinToString("/")}"
            val tree = "https://api.github.com".toHttpUrl().newBuilder()
                .addPathSegment("repos")
                .addPathSegment(owner)
                .addPathSegment(repo)
                .addPathSegments("git/trees")
                .addPathSegment(requestRef)
                .addQueryParameter("recursive", "1")
                .build()
            // The builder is left unbuilt so later steps can append either SKILL.md or a listed
            // path; the example gives github.com/o/r/blob/main/skills/x.
            val root = link.newBuilder()
                .encodedPath("/").addPathSegment(owner).addPathSegment(repo)
                .addPathSegment("blob").addPathSegment(ref)
                .apply { rest.forEach(::addPathSegment) }
            val body = try {
                Json.mapper.readTree(fetch(tree, 4 * 1024 * 1024).second)
            } catch (e: ApiException) {
                // A 404 on a subfolder is retried as a direct SKILL.md link in that folder;
                // because that link uses blob, the retry takes the file branch below and does not
                // recurse again.
                if (e.statusCode != 404 || rest.isEmpty()) throw e
                return buildPreview(root.addPathSegment("SKILL.md").build().toString(), fetch)
            }
            // Listed paths are relative to the requested tree, so a top-level SKILL.md means the
            // link itself names a single skill folder.
            val paths = body.path("tree").filter { it.path("type").asString() == "blob" }.map { it.path("path").asString() }
            if (parts.size > 2 && paths.contains("SKILL.md")) return buildPreview(root.addPathSegment("SKILL.md").build().toString(), fetch)
            if (body.path("truncated").asBoolean(false)) throw ApiException(422, "This collection is too large to list. Paste a narrower skill folder or file link.")
            // Sorting keeps the entry order stable, and each path is appended to the root to form
            // a blob link.
            val files = paths.filter { it.substringAfterLast('/') == "SKILL.md" }.sorted().associateWith {
                root.build().newBuilder().addPathSegments(it).build().toString()
            }
            if (files.isEmpty()) throw ApiException(422, "No SKILL.md files were found at $link.")
            val items = files.map { (sourcePath, address) ->
                val folder = sourcePath.substringBeforeLast("/SKILL.md").substringAfterLast('/').let { if (it == "SKILL.md") repo else it }
                SkillSourceItem(address, folder, "$owner/$repo")
            }
            return SkillLinkPreview(link.toString(), entries = files, items = items)
        }
        val source = if (link.host == "github.com") {
            // Blob links are rewritten to raw content by dropping the blob segment: [o, r, blob,
            // main, f.md] becomes raw.githubusercontent.com/o/r/main/f.md.
            if (parts.size < 4 || parts[2] != "blob") throw ApiException(422, "Paste a GitHub repository, skill folder or SKILL.md link.")
            "https://raw.githubusercontent.com".toHttpUrl().newBuilder()
                .apply { (parts.take(2) + parts.drop(3)).forEach(::addPathSegment) }
                .build()
        } else link
        // Raw files get the 512 KiB instruction limit directly, while other hosts may return
        // larger HTML pages and get 4 MiB.
        val cap = if (source.host == "raw.githubusercontent.com") 512 * 1024 else 4 * 1024 * 1024
        val (sourceUrl, document) = fetch(source, cap)
        // Content that begins with a tag is treated as a page of links instead of an instruction
        // file.
        if (document.trimStart().startsWith("<")) return previewHtmlPage(sourceUrl, document)
        // The limit applies to UTF-8 bytes, so a non-GitHub file under 4 MiB but over 512 KiB is
        // still rejected here.
        if (document.toByteArray().size > 512 * 1024) throw ApiException(422, "This instruction file exceeds the preview size limit.")
        // The frontmatter name must be 1 to 64 characters and match the catalog slug pattern; it
        // serves as both the skill id and its display name.
        val name = (SkillCatalog.parseFrontmatter(document)["name"] as? String)?.takeIf { value -> 1 <= value.length && value.length < 65 && SkillCatalog.slugPattern.matches(value) }
            ?: throw ApiException(422, "Choose a SKILL.md with a valid skill name.")
        val preview = SkillPackage(name, name, "Imported", SkillCatalog.extractDescription(name, document), mapOf("SKILL.md" to document))
        return SkillLinkPreview(link.toString(), preview)
    }

    private fun previewHtmlPage(page: HttpUrl, html: String): SkillLinkPreview {
        // Passing the page URL as base URI lets absUrl resolve relative hrefs; links that fail
        // validation, including any with a query string, are dropped.
        val items = Jsoup.parse(html, "$page")
            .select("a[href]")
            .mapNotNull { anchor ->
                val href = anchor.absUrl("href").toHttpUrlOrNull()
                    ?.let { runCatching { validatePublicUrl(it.toString()) }.getOrNull() }
                    ?: return@mapNotNull null
                // Skips links back to the page itself.
                if (href == page) return@mapNotNull null
                val segments = href.pathSegments.filter(String::isNotEmpty)
                // A link counts if it ends in SKILL.md, is a GitHub repo, blob or tree link, or
                // stays on the page's host with at least two segments and either a skill-related
                // segment or a skills.sh page.
                val relevant = segments.lastOrNull() == "SKILL.md" ||
                    (href.host == "github.com" && (segments.size == 2 || (segments.getOrNull(2) in setOf("blob", "tree")))) ||
                    (href.host == page.host && segments.size >= 2 && (segments.any { it in setOf("skill", "skills", "registry", "plugins") } || "skills.sh" == page.host.removePrefix("www.")))

                // distinctBy keeps the first anchor seen for each URL, so its text decides the
                // title.
                if (relevant) href to anchor else null
            }
            .distinctBy { it.first }
            .associate { (link, anchor) -> link.toString() to toSourceItem(link, anchor) }

        if (items.isEmpty()) throw ApiException(422, "No skill links were found in this page’s HTML. Open the website and paste a skill’s GitHub or SKILL.md link.")
        // Entry labels join title and URL with a middle dot, so two items with the same title stay
        // distinct.
        return SkillLinkPreview(page.toString(), entries = items.values.associate { "${it.title} \u00b7 ${it.url}" to it.url }, items = items.values.toList())
    }

    private fun toSourceItem(url: HttpUrl, anchor: Element): SkillSourceItem {
        val parts = url.pathSegments.filter(String::isNotBlank)
        val heading = anchor.selectFirst("h2,h3,h4")?.text()?.takeIf(String::isNotBlank)
        // Three-segment skills.sh links are read as owner, repo and skill, and their listing
        // markup supplies extra metrics.
        if (url.host.removePrefix("www.") == "skills.sh" && parts.size == 3) {
            val metrics = anchor.children()
            val label = anchor.selectFirst("[aria-label^=Weekly installs:]")?.attr("aria-label")
            // The aria-label text after the colon is split on ", " and thousands commas are
            // removed: "Weekly installs: 1,200, 950" gives [1200, 950].
            val weeklyInstalls = label?.substringAfter(':')?.trim()?.split(", ").orEmpty().mapNotNull { it.replace(",", "").toLongOrNull() }
            val ranking = metrics.firstOrNull()?.text()?.toIntOrNull()
            // The install text is read only when the first child parsed as a ranking number,
            // taking the last span of the last child.
            val installs = ranking?.let { metrics.lastOrNull()?.select("span")?.lastOrNull()?.text()?.takeIf(String::isNotBlank) }
            return SkillSourceItem(url.toString(), heading ?: parts.last(), parts.take(2).joinToString("/"), ranking, installs, weeklyInstalls)
        }
        val subtitle = if (url.host == "github.com" || url.host == "raw.githubusercontent.com") parts.take(2).joinToString("/") else url.host.removePrefix("www.")
        // Prefers a heading, then anchor text that is not a bare URL, then the last path segment,
        // then the subtitle.
        val title = heading ?: anchor.text().takeIf { it.isNotBlank() && !it.startsWith("https://") } ?: parts.lastOrNull() ?: subtitle
        return SkillSourceItem(url.toString(), title, subtitle)
    }

    companion object {
        // Resolves only public addresses; redirects are followed by hand so every hop is validated.
        private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .callTimeout(Duration.ofSeconds(15))
            .dns(object : Dns {
                // Failing the lookup when any one address is non-public stops the client from
                // falling back to a private address for that host.
                override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
                    .takeIf { it.isNotEmpty() && it.all { address -> isPublicAddress(address) } }
                    ?: throw UnknownHostException("This host is outside the public internet.")
            })
            .build()

        fun validatePublicUrl(raw: String): HttpUrl {
            val url = raw.trim().toHttpUrlOrNull()
            // Requires HTTPS on port 443 with a dotted host name; IPv6 literals (containing a
            // colon) and hosts made only of digits and dots are rejected.
            if (url == null || !url.isHttps || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty() || url.query != null || ':' in url.host || '.' !in url.host || url.host.all { it.isDigit() || it == '.' }) {
                throw ApiException(422, "Use a public HTTPS link without credentials or query parameters.")
            }
            // Fragments are removed so links that differ only by anchor compare equal.
            return url.newBuilder().fragment(null).build()
        }

        // Rejects local, shared, reserved and documentation ranges of IPv4 and IPv6.
        fun isPublicAddress(address: InetAddress): Boolean {
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress || address.isMulticastAddress) return false
            // Bytes are widened to 0..255; four bytes take the IPv4 test below, and sixteen bytes
            // pass only when the first byte is 32 to 63 outside the listed prefixes.
            val bytes = address.address.map { it.toInt() and 255 }
            val a = bytes[0]
            val b = bytes[1]
            val c = bytes[2]
            return if (bytes.size == 4) a in 1..223 && !(a == 100 && b in 64..127) && !(a == 192 && (b == 0 || b == 88 && c == 99)) && !(a == 198 && (b in 18..19 || b == 51 && c == 100)) && !(a == 203 && b == 0 && c == 113) else a in 32..63 && !(a == 32 && (b == 2 || b == 1 && (c < 2 || c == 13 && bytes[3] == 184)))
        }

        private fun fetchWithRedirects(url: HttpUrl, maxBytes: Int): Pair<HttpUrl, String> {
            var current = url
            try {
                // Allows four requests in all, so at most three redirects lead to a body.
                repeat(4) {
                    httpClient.newCall(Request.Builder().url(current).build()).execute().use { response ->
                        if (response.isRedirect) {
                            // A missing Location header becomes an empty string, which fails
                            // validation with a 422.
                            current = validatePublicUrl(response.header("Location")?.let { current.resolve(it) }?.toString().orEmpty())
                            return@repeat
                        }
                        // A 404 is kept as 404 so buildPreview can fall back to a SKILL.md link;
                        // the query is stripped from the message because the trees URL carries
                        // one.
                        if (!response.isSuccessful) throw ApiException(if (response.code == 404) 404 else 422, "HTTP ${response.code} while fetching ${current.newBuilder().query(null).build()}.")
                        // Reading one byte past the cap detects an oversized body without reading
                        // all of it.
                        val bytes = response.body.byteStream().readNBytes(maxBytes + 1)
                        if (bytes.size > maxBytes) throw ApiException(422, "This source exceeds the preview size limit. Choose a smaller skill file.")
                        return current to bytes.decodeToString(throwOnInvalidSequence = true)
                    }
                }
            } catch (_: IOException) {
                // DNS refusals, timeouts and invalid UTF-8 (a CharacterCodingException) all
                // surface as this 422.
                throw ApiException(422, "Could not read this public source. Check the address and try again.")
            }
            throw ApiException(422, "Too many redirects. Paste the final public address.")
        }
    }
}
