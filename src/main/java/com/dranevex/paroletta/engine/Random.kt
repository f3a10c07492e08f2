package com.dranevex.paroletta.engine

// -----------------------------------------------------------------------------
// Random deterministico (Mulberry32 + FNV-1a).
// -----------------------------------------------------------------------------

/** FNV-1a 32-bit, restituisce un UInt. */
fun Palestra.hashString(s: String): UInt {
    // Lo xor e la moltiplicazione su UInt wrappano mod 2^32.
    var h = 0x811c9dc5u
    for (ch in s) {
        h = h xor ch.code.toUInt()
        h *= 0x01000193u
    }
    return h
}

/**
 * Shuffle Fisher-Yates seedato. Ogni `next()` Double viene moltiplicato per
 * `(i+1)`; l'esito è positivo, quindi `toInt()` tronca bene.
 */
fun <T> Palestra.seededShuffle(list: List<T>, seed: UInt): List<T> {
    val rng = Mulberry32(seed)
    // Shuffles a copy, so the caller's list is left unchanged.
    val a = list.toMutableList()
    var i = a.size - 1
    while (i > 0) {
        // j must stay within 0..i, so this relies on next() returning a value below 1.
        val j = (rng.next() * (i + 1)).toInt()
        val tmp = a[i]
        a[i] = a[j]
        a[j] = tmp
        i--
    }
    return a
}

/**
 * Seed giornaliero degli incroci: FNV-1a su "incroci-${level}-${dayNum}".
 */
fun Palestra.dailyCrosswordSeed(level: String, dayNum: Int): UInt {
    // Changing this key format changes the seed, and so the puzzle, for every day and level.
    val key = "incroci-${level}-${dayNum}"
    return hashString(key)
}
