/*
 * Pulls a code either from user input (a bare code or an http(s) link) or from an install-referrer
 * string. Every candidate must fully match codePattern, otherwise null is returned. Link parsing
 * failures are caught and yield null.
 */
package tr.com.zenvarel.cardplease.platform

import java.net.URI
import java.net.URLDecoder

object DeepLinkParser {
    private val codePattern = Regex("")

    fun extractCodeFromInput(raw: String?): String? {
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return null
        if (!input.startsWith("http://", ignoreCase = true) && !input.startsWith("https://", ignoreCase = true)) {
            return input.takeIf { codePattern.matches(it) }
        }

        return runCatching {
            val uri = URI(input)
            val segments = uri.path.orEmpty().trim(*charArrayOf()).split(*charArrayOf())
            // The path must split into at least two segments with an empty first one; the trimmed
            // second segment is the candidate.
            if (segments.size >= 2 && segments[0] == "") {
                segments[1].trim().takeIf { codePattern.matches(it) }
            } else {
                null
            }
        }.getOrNull()
    }

    fun extractCodeFromInstallReferrer(rawReferrer: String?): String? {
        val referrer = rawReferrer?.trim().orEmpty()
        if (referrer.isEmpty()) return null

        // If decoding throws, the raw referrer is parsed as is.
        val decoded = runCatching { URLDecoder.decode(referrer, "UTF-8") }.getOrDefault(referrer)
        val pairs = decoded.split(*charArrayOf())
        for (pair in pairs) {
            val index = pair.indexOf('=')
            // Pairs without '=' or with an empty key (index 0) are skipped; the first valid "code"
            // value wins.
            if (index <= 0) continue
            val key = pair.substring(0, index).trim()
            val value = pair.substring(index + 1).trim()
            if (key == "code" && codePattern.matches(value)) return value
        }
        return null
    }
}
