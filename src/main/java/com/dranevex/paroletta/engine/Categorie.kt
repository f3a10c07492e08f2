package com.dranevex.paroletta.engine

import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Categorie daily logic: build the board, evaluate selections group-by-group,
// generate the emoji share grid, and key the daily puzzle off a fixed epoch.

/** Fixed epoch **2026-09-01**. */
val Palestra.categorieEpoch: String
  get() = "2026-09-01"

/** Days since the fixed epoch; `-1` when the epoch is malformed, negative before it. */
fun Palestra.categorieDayNumber(date: LocalDate, epoch: String? = null): Int {
  // mapNotNull drops any non-numeric part, so a malformed epoch yields fewer than three parts and
  // returns -1.
  val parts = (epoch ?: categorieEpoch).split("-").mapNotNull { it.toIntOrNull() }
  if (parts.size != 3) return -1
  // LocalDate.of throws on an out-of-range month or day; that case also returns -1.
  val start = try { LocalDate.of(parts[0], parts[1], parts[2]) } catch (e: Exception) { return -1 }
  return ChronoUnit.DAYS.between(start, date).toInt()
}

/**
 * True from the epoch day itself (day 0) onward.
 */
fun Palestra.categorieAvailable(date: LocalDate, epoch: String? = null): Boolean =
  categorieDayNumber(date, epoch) >= 0

/** Grid preset scheduled for `catDay` from the cyclic `schedule.grids` list (null if empty).
 *  `grids[((catDay % len)+len)%len]`. */
fun Palestra.scheduledGrid(schedule: CategorieSchedule, catDay: Int): String? {
  val len = schedule.grids.size
  if (len == 0) return null
  // The double modulo keeps negative days in range: catDay -1 with len 3 gives ((-1 % 3) + 3) % 3
  // = 2.
  return schedule.grids[((catDay % len) + len) % len]
}

/** Lookup a grid preset by id. */
fun Palestra.categorieGrid(grids: List<CategorieGrid>, id: String?): CategorieGrid? =
  if (id == null) null else grids.firstOrNull { it.id == id }

/** The shuffled board for a day+shuffle. Deterministic: same (day, shuffles, grid)
 *  → same order. NOT answer-sorted (the player picks groups). */
fun Palestra.categorieBoard(grid: CategorieGrid, catDay: Int, shuffles: Int = 0): List<String> {
  val words = grid.groups.flatMap { it.words }
  // The shuffle count is part of the seed, so each reshuffle changes the order but replaying the
  // same count reproduces it.
  return seededShuffle(words, hashString("categorie-$catDay-$shuffles"))
}

/** The group a given word belongs to in this grid (or null if none). */
fun Palestra.categorieGroup(grid: CategorieGrid, word: String): CategorieGroup? =
  grid.groups.firstOrNull { it.words.contains(word) }

/** Evaluate a committed 4-word selection against the grid, one matched group wins.
 *  CORRECT → group matches; ONE_AWAY → 3 matched one group, miss the other;
 *  INVALID → not 4 distinct words, or a word outside the grid; WRONG → anything else. */
fun Palestra.categorieEval(selection: List<String>, grid: CategorieGrid): CategorieResult {
  // Duplicates are caught by the set size dropping below 4.
  if (selection.size != 4 || selection.toSet().size != 4) return CategorieResult(CategorieOutcome.INVALID)
  val hits = mutableMapOf<String, Int>()
  for (w in selection) {
    // A word listed in several groups counts toward the first one in grid order.
    val g = categorieGroup(grid, w) ?: return CategorieResult(CategorieOutcome.INVALID)
    hits[g.key] = (hits[g.key] ?: 0) + 1
  }
  // Best-matching group = the one with the most hits (ties resolve by grid order).
  var bestKey: String? = null
  var bestHits = 0
  for (g in grid.groups) {
    val h = hits[g.key] ?: 0
    // The strict > keeps the earlier group on a tie. Four words can only tie at 2+2 or lower,
    // which is WRONG anyway.
    if (h > bestHits) { bestHits = h; bestKey = g.key }
  }
  val diff = grid.groups.firstOrNull { it.key == bestKey }?.difficulty
  return when (bestHits) {
    4 -> CategorieResult(CategorieOutcome.CORRECT, bestKey, diff)
    3 -> CategorieResult(CategorieOutcome.ONE_AWAY, bestKey, diff)
    else -> CategorieResult(CategorieOutcome.WRONG)
  }
}

/** Per-difficulty tile: yellow, green, blue, purple. */
val Palestra.categorieSquares: List<String>
  get() = listOf("🟨", "🟩", "🟦", "🟪")

/** Emoji share grid: one row per committed guess; each selection colour-coded by the
 *  difficulty of the group each tile belongs to (🟨🟩🟦🟪 = difficulty 1..4). */
fun Palestra.categorieShareText(dayNum: Int, grid: CategorieGrid, solved: Int, attempts: List<List<String>>, url: String): String {
  val squares = categorieSquares
  val rows = attempts.map { sel ->
    sel.joinToString("") { w ->
      val g = categorieGroup(grid, w)
      // Unknown words and difficulties outside 1..4 show as a black square.
      if (g != null && g.difficulty in 1..4) squares[g.difficulty - 1] else "⬛"
    }
  }
  // Day 0 is shown as #1.
  return (listOf("Categorie #${dayNum + 1} $solved/4") + rows + listOf(url)).joinToString("\n").trim()
}
