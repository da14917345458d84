/*
 * Maps an image entity to its JSON view through a companion factory that copies fields and derives
 * a contents path from the id.
 */
package ru.torbetec.editor.backend.dto.response

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import java.time.LocalDateTime

import ru.torbetec.editor.backend.entity.Image

/**
 * Null properties, in practice only about, are omitted from the JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ImageRecord(
    @JsonProperty("id")
    val id: Long,

    @JsonProperty("name")
    var name: String,

    @JsonProperty("about")
    var about: String? = null,

    @JsonProperty("url")
    var fileUrl: String,

    @JsonProperty("created_at")
    var createdAt: LocalDateTime,

    @JsonProperty("modified_at")
    var modifiedAt: LocalDateTime
)
{
    companion object Factory {
        /**
         * The image id must be non-null or !! throws; id 7 yields url /image/7/contents.
         */
        fun fromImage(image: Image): ImageRecord {
            return ImageRecord(
                id = image.id!!,

                name = image.name,

                about = image.about,

                fileUrl = "/image/" + image.id + "/contents",

                createdAt = image.createdAt,

                modifiedAt = image.modifiedAt,
            )
        }
    }
}
