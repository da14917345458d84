/*
 * Pairs a message with a timestamp that defaults to construction time in epoch milliseconds.
 */
package ru.torbetec.editor.backend.dto.response

import com.fasterxml.jackson.annotation.JsonProperty

import java.time.Instant

data class GeneralResponse(
    @JsonProperty("message")
    val message: String,

    @JsonProperty("timestamp")
    val timestamp: Long = Instant.now().toEpochMilli()
)
