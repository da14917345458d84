/*
 * Builds the JSON view of a user from a User entity through the Factory companion's fromUser,
 * which also turns each of the user's images into an ImageRecord. Properties that are null, such
 * as about, icon_url or last_login_at, are left out of the output.
 */
package ru.torbetec.editor.backend.dto.response

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import java.time.LocalDateTime
import ru.torbetec.editor.backend.entity.User
import ru.torbetec.editor.backend.toLocalDateTime

@JsonInclude(value = JsonInclude.Include.NON_NULL)
data class UserRecord(
        @JsonProperty("id") val id: Long,
        @JsonProperty("username") var username: String,
        @JsonProperty("first_name") var firstName: String,
        @JsonProperty("last_name") var lastName: String,
        @JsonProperty("about") var about: String? = null,
        @JsonProperty("icon_url") var iconUrl: String? = null,
        @JsonProperty("created_at") var createdAt: LocalDateTime,
        @JsonProperty("modified_at") var modifiedAt: LocalDateTime,
        @JsonProperty("last_login_at") var lastLoginAt: LocalDateTime?,
        @JsonProperty("images") var images: List<ImageRecord>
) {
    companion object Factory {

        /**
         * Needs user.id to be set, since the !! throws NullPointerException otherwise. For
         * example, a user with id 7 and any stored icon path gets iconUrl "/user/7/icon"; with no
         * stored path, iconUrl is null and omitted.
         */
        fun fromUser(user: User): UserRecord {
            // createdAt and lastLoginAt pass through the imported toLocalDateTime extension, while
            // modifiedAt is copied unchanged.
            return UserRecord(
                    id = user.id!!,
                    username = user.username,
                    firstName = user.firstName,
                    lastName = user.lastName,
                    about = user.about,
                    // The icon is served through the user icon endpoint, not by its stored path
                    iconUrl = if (user.iconRelativePath != null) "/user/${user.id}/icon" else null,
                    createdAt = user.createdAt.toLocalDateTime(),
                    modifiedAt = user.modifiedAt,
                    lastLoginAt = user.lastLoginAt.toLocalDateTime(),
                    images = user.images.map { ImageRecord.fromImage(it) }
            )
        }
    }
}
