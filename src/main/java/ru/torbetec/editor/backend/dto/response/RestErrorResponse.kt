/*
 * Carries the JSON body of a REST error reply; when no timestamp is given, it is set to the
 * current time in epoch milliseconds at construction.
 */
package ru.torbetec.editor.backend.dto.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.Instant

data class RestErrorResponse(
        @JsonProperty("timestamp") val timestamp: Long = Instant.now().toEpochMilli(),
        @JsonProperty("status") val status: Int,
        @JsonProperty("error") val error: String,
        @JsonProperty("message") val message: String?,
        @JsonProperty("path") val path: String
)
