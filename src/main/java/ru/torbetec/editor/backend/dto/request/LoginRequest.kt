/*
 * Binds a login JSON body's username and password keys to two non-null strings.
 */
package ru.torbetec.editor.backend.dto.request

import com.fasterxml.jackson.annotation.JsonProperty

data class LoginRequest(
    @JsonProperty("username")
    var username: String,

    @JsonProperty("password")
    var password: String
)
