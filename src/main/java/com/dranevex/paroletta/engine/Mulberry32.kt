package com.dranevex.paroletta.engine

/**
 * Mulberry32: a tiny deterministic 32-bit PRNG. All arithmetic wraps at 32 bits
 * and shifts are unsigned.
 */
class Mulberry32(seed: UInt) {
    private var a: UInt = seed

    /** Returns a Double in [0, 1). */
    fun next(): Double {
        a += 0x6D2B79F5u
        var t = a
        t = (t xor (t shr 15)) * (t or 1u)
        t = (t + ((t xor (t shr 7)) * (t or 0x3Du))) xor t
        t = t xor (t shr 14)
        // Dividing by 2^32 keeps results below 1: the maximum, 4294967295, gives just under 1.0.
        return t.toDouble() / 4294967296.0
    }
}
