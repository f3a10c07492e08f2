/*
 * Checks that ShareRef reads the s code out of a link and maps a code to the entry source reported
 * for it.
 */
package com.dranevex.paroletta.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShareRefTest {
    @Test fun readsOnlyTheFirstKnownSCode() {
        assertEquals("test", ShareRef.code("https://wordgame.example/?s=test"))
        // When s appears twice, the first value, cat, is taken; other parameters and the fragment
        // do not change the result.
        assertEquals("cat", ShareRef.code("https://wordgame.example/?x=1&s=cat&s=grid#top"))
        assertEquals("email", ShareRef.code("https://wordgame.example/?s=email"))
        // An unknown code, an s with no value, a link with no query and a null link each give
        // null.
        assertNull(ShareRef.code("https://wordgame.example/?s=bogus"))
        assertNull(ShareRef.code("https://wordgame.example/?s"))
        assertNull(ShareRef.code("https://wordgame.example/"))
        assertNull(ShareRef.code(null))
    }

    @Test fun mapsCodesToEntrySources() {
        // test maps to share, while reddit and email map to themselves.
        assertEquals("share", ShareRef.entrySource("test"))
        assertEquals("reddit", ShareRef.entrySource("reddit"))
        assertEquals("email", ShareRef.entrySource("email"))
        // With no code, the entry source is link.
        assertEquals("link", ShareRef.entrySource(null))
    }
}
