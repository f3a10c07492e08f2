/*
 * Extracts a referral code from a link's query string and maps it to an entry-source label.
 */
package com.dranevex.paroletta.services

object ShareRef {
    val shareCodes = listOf("share", "grid", "cat", "domanda", "test", "falso", "filotto", "salotto")
    val channelCodes = listOf("reddit")

    // Reads the "s" query parameter and returns it only if it is a known code
    fun code(url: String?): String? {
        url ?: return null
        // The query is the text between the first '?' and '#'; only the first 's' parameter
        // counts, and a bare 's' gives an empty value, rejected below.
        val s = url.substringAfter('?', "").substringBefore('#')
            .split('&').firstNotNullOfOrNull {
                it.takeIf { it.substringBefore('=') == "s" }?.substringAfter('=', "")
            } ?: return null
        return if (s.isNotEmpty() && (s in shareCodes || s in channelCodes || s == "email")) {
            s
        } else {
            null
        }
    }

    /**
     * Null maps to "link"; for example "grid" gives "share" and "reddit" passes through unchanged.
     */
    fun entrySource(code: String?): String {
        code ?: return "link"
        return when (code) {
            "email" -> "email"
            in shareCodes -> "share"
            in channelCodes -> code
            else -> "link"
        }
    }
}
