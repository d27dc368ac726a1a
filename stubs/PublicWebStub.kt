/*
 * Stand-in for the public web that SkillPreviewService reads: GitHub's git trees API,
 * raw.githubusercontent.com and any other HTTPS page. None of them can be reached here, so this
 * serves them from a folder laid out as <folder>/<host>/<path>. A repository's files at a ref
 * stand under <folder>/raw.githubusercontent.com/<owner>/<repo>/<ref>/, where the trees API lists
 * them too.
 */
package stubs

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import marketplace.ApiException
import okhttp3.HttpUrl

class PublicWebStub(private val folder: Path) {
    /** A fetcher of the shape SkillPreviewService.buildPreview takes. */
    fun fetch(url: HttpUrl, maxBytes: Int): Pair<HttpUrl, String> {
        val segments = url.pathSegments
        val text = if (url.host == "api.github.com" && segments.size == 6 && segments[0] == "repos" && segments[3] == "git" && segments[4] == "trees") {
            // The tree segment is "<ref>" or "<ref>:<path>".
            val tree = segments[5]
            val dir = folder.resolve("raw.githubusercontent.com/${segments[1]}/${segments[2]}/${tree.substringBefore(':')}")
                .resolve(tree.substringAfter(':', ""))
            if (!Files.isDirectory(dir)) notFound(url)
            listTree(dir)
        } else {
            val file = folder.resolve(url.host).resolve(segments.joinToString("/"))
            if (!Files.isRegularFile(file)) notFound(url)
            Files.readString(file)
        }
        if (text.toByteArray().size > maxBytes) throw ApiException(422, "This source exceeds the preview size limit. Choose a smaller skill file.")
        return url to text
    }

    private fun notFound(url: HttpUrl): Nothing = throw ApiException(404, "HTTP 404 while fetching $url.")

    private fun listTree(dir: Path): String = Files.walk(dir).use { paths ->
        val tree = paths.filter { it != dir }.sorted().map {
            mapOf("path" to dir.relativize(it).joinToString("/"), "type" to if (Files.isDirectory(it)) "tree" else "blob")
        }.toList()
        Json.write(mapOf("tree" to tree, "truncated" to false))
    }
}
