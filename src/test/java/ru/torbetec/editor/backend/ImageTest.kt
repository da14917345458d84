/*
 * Exercises the image endpoints: multipart create and update, listing, reading a record,
 * downloading contents and deleting, each called with the cookie of a user signed up for that
 * test. Records carry a url pointing at /image/{id}/contents, and the stored file lands in a
 * folder named after the owner under the shared storage root, which the tests check on disk.
 * Limits come from ApiTest's properties: two images per user, and jpeg, png and bmp only.
 */
package ru.torbetec.editor.backend

import com.jayway.jsonpath.JsonPath
import java.nio.file.Files
import javax.servlet.http.Cookie
import org.hamcrest.Matchers.empty
import org.hamcrest.Matchers.not
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.mock.web.MockMultipartFile
import org.springframework.test.web.servlet.ResultActions
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class ImageTest : ApiTest() {
    private fun create(cookie: Cookie, name: String, file: MockMultipartFile = png()): ResultActions =
        mvc.perform(multipart("/image").file(file).param("name", name).param("about", "about $name").cookie(cookie))

    /**
     * Unlike ApiTest.idOf, this reads the id from the JSON answer, where JsonPath yields an
     * Integer, hence Int.
     */
    private fun idOf(result: ResultActions): Int = JsonPath.read(result.andReturn().response.contentAsString, "$.id")

    @Test
    fun `create stores the file and answers the record`() {
        val cookie = newUser("creator")
        val id = idOf(
            create(cookie, "created").andExpect(status().isCreated)
                .andExpect(jsonPath("$.name").value("created")).andExpect(jsonPath("$.about").value("about created"))
        )
        mvc.perform(get("/image/$id").cookie(cookie)).andExpect(jsonPath("$.url").value("/image/$id/contents"))
        // Exactly one file in the creator's folder shows that create writes one file per image.
        Files.list(storage.resolve("creator")).use { assertEquals(1L, it.count()) }
    }

    @Test
    fun `create refuses a taken name, a user at the count limit and an unsupported type`() {
        val cookie = newUser("limited")
        create(cookie, "first").andExpect(status().isCreated)
        // With the limit of 2: "first" makes one image, the repeated name is 400 and the gif is
        // 415 without being counted, "second" reaches two, so "third" is refused with 409 rather
        // than 400.
        create(cookie, "first").andExpect(status().isBadRequest)
        create(cookie, "gif", MockMultipartFile("image", "a.gif", "image/gif", byteArrayOf(1))).andExpect(status().isUnsupportedMediaType)
        create(cookie, "second").andExpect(status().isCreated)
        create(cookie, "third").andExpect(status().isConflict)
    }

    @Test
    fun `list, read and download the caller's images`() {
        val cookie = newUser("lister")
        val id = idOf(create(cookie, "listed"))
        mvc.perform(get("/image").cookie(cookie)).andExpect(jsonPath("$[0].id").value(id)).andExpect(jsonPath("$.length()").value(1))
        mvc.perform(get("/image/$id").cookie(cookie)).andExpect(jsonPath("$.name").value("listed"))
        mvc.perform(get("/image/$id/contents").cookie(cookie))
            .andExpect(content().contentType(MediaType.IMAGE_PNG)).andExpect(content().bytes(byteArrayOf(1, 2, 3)))
        val bmp = idOf(create(cookie, "listed-bmp", MockMultipartFile("image", "a.bmp", "image/bmp", byteArrayOf(7))))
        // The png contents come back as image/png, but the bmp contents come back as
        // application/octet-stream.
        mvc.perform(get("/image/$bmp/contents").cookie(cookie)).andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM))
    }

    @Test
    fun `another user's image is not found, but an admin reads it`() {
        val id = idOf(create(newUser("owner"), "owned"))
        val stranger = newUser("stranger")
        // Another user's image answers 404, not 403, for both the record and its contents, and it
        // is absent from the stranger's list.
        mvc.perform(get("/image/$id").cookie(stranger)).andExpect(status().isNotFound)
        mvc.perform(get("/image/$id/contents").cookie(stranger)).andExpect(status().isNotFound)
        mvc.perform(get("/image").cookie(stranger)).andExpect(jsonPath("$").value(empty<Any>()))
        mvc.perform(get("/image/$id").cookie(admin())).andExpect(jsonPath("$.name").value("owned"))
        mvc.perform(get("/image/$id/contents").cookie(admin())).andExpect(status().isOk)
        // An admin may replace another user's file; one file left in the owner's folder shows that
        // the replacement overwrites the old file instead of adding a second one.
        mvc.perform(multipart(HttpMethod.PUT, "/image/$id").file(png()).cookie(admin())).andExpect(status().isOk)
        Files.list(storage.resolve("owner")).use { assertEquals(1L, it.count()) }
    }

    @Test
    fun `update changes what is sent and keeps the rest`() {
        val cookie = newUser("updater")
        val created = create(cookie, "before").andReturn().response.contentAsString
        val id: Int = JsonPath.read(created, "$.id")
        // Only the name is sent, so about keeps its created value, and modified_at must change
        // because Image.modifiedAt carries @UpdateTimestamp.
        mvc.perform(multipart(HttpMethod.PUT, "/image/$id").param("name", "after").cookie(cookie))
            .andExpect(jsonPath("$.name").value("after")).andExpect(jsonPath("$.about").value("about before"))
            .andExpect(jsonPath("$.modified_at").value(not(JsonPath.read<String>(created, "$.modified_at"))))
        val file = MockMultipartFile("image", "b.png", "image/png", byteArrayOf(4, 5))
        mvc.perform(multipart(HttpMethod.PUT, "/image/$id").file(file).cookie(cookie)).andExpect(jsonPath("$.name").value("after"))
        mvc.perform(get("/image/$id/contents").cookie(cookie)).andExpect(content().bytes(byteArrayOf(4, 5)))
    }

    @Test
    fun `delete removes the file and the record`() {
        val cookie = newUser("remover")
        val id = idOf(create(cookie, "removed"))
        mvc.perform(delete("/image/$id").cookie(cookie)).andExpect(status().isOk)
        // Even the admin gets 404, so the record is gone, not merely hidden from its owner.
        mvc.perform(get("/image/$id").cookie(admin())).andExpect(status().isNotFound)
        mvc.perform(get("/user/current").cookie(cookie)).andExpect(jsonPath("$.images").value(empty<Any>()))
        // Files.list throws if the folder is missing, so this also shows that the owner's folder
        // stays in place, empty, after its last image goes.
        Files.list(storage.resolve("remover")).use { assertFalse(it.findAny().isPresent) }
    }
}
