/*
 * Binds a user-edit JSON body with snake_case keys to nullable fields; about defaults to null when
 * omitted.
 */
package ru.torbetec.editor.backend.dto.request

import com.fasterxml.jackson.annotation.JsonProperty

data class EditUserRequest(
    @JsonProperty("first_name")
    var firstName: String?,

    @JsonProperty("last_name")
    var lastName: String?,

    @JsonProperty("about")
    var about: String? = null,

    @JsonProperty("password")
    var password: String?
)
