/*
 * Converts epoch milliseconds to a local date-time in the JVM's default time zone.
 */
package ru.torbetec.editor.backend

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Nullable variant: a null receiver yields null instead of a date-time.
 */
fun Long?.toLocalDateTime(): LocalDateTime? {
    if (this == null) return null
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault()).toLocalDateTime()
}

fun Long.toLocalDateTime(): LocalDateTime {
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault()).toLocalDateTime()
}
