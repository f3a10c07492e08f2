package com.dranevex.paroletta.engine

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Epoch date for calendar indexing: July 31, 2026. */
private val EPOCH_DATE = LocalDate.parse(Palestra.epoch)

/** Day number for a date: exact days since epoch. Negative for dates before epoch. */
fun Palestra.dayNumber(date: LocalDate): Int = ChronoUnit.DAYS.between(EPOCH_DATE, date).toInt()

/** Local-date key string (yyyy-MM-dd). */
fun Palestra.localDateString(date: LocalDate): String =
    "%04d-%02d-%02d".format(date.year, date.monthValue, date.dayOfMonth)
