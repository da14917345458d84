/*
 * Binds a registration JSON body with snake_case name keys; every field except about is non-null,
 * and about defaults to null.
 */
package ru.torbetec.editor.backend.dto.request

import com.fasterxml.jackson.annotation.JsonProperty

data class RegisterRequest(
    @JsonProperty("username")
    var username: String,

    @JsonProperty("first_name")
    var firstName: String,

    @JsonProperty("last_name")
    var lastName: String,

    @JsonProperty("about")
    var about: String? = null,

    @JsonProperty("password")
    var password: String
)
