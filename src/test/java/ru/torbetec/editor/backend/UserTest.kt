/*
 * Covers the user endpoints: reading a record, editing it, deleting it with its images and folder,
 * uploading, downloading and deleting the icon, and account expiry. Expiry is driven through the
 * repository by moving lastLoginAt or createdAt, both epoch milliseconds, back past
 * userController.userExpirationPeriodSeconds. The test then either logs in or calls
 * scheduledUserExpiration directly instead of waiting for its schedule.
 */
package ru.torbetec.editor.backend

import java.nio.file.Files
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.mock.web.MockMultipartFile
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import ru.torbetec.editor.backend.controller.UserController

class UserTest : ApiTest() {
    @Autowired
    lateinit var userController: UserController

    @Test
    fun `a user reads its own record, an admin any, and neither finds what is not there`() {
        val cookie = newUser("reader")
        newUser("read")
        val otherId = idOf("read")
        mvc.perform(get("/user/${idOf("reader")}").cookie(cookie)).andExpect(jsonPath("$.username").value("reader"))
        // Another user's record answers 403 here, unlike another user's image, which answers 404.
        mvc.perform(get("/user/$otherId").cookie(cookie)).andExpect(status().isForbidden)
        mvc.perform(get("/user/$otherId").cookie(admin())).andExpect(jsonPath("$.username").value("read"))
        // 999999 is taken as an id that no user has, so even the admin gets 404.
        mvc.perform(get("/user/999999").cookie(admin())).andExpect(status().isNotFound)
    }

    @Test
    fun `edit changes the fields sent and a new password works at log-in`() {
        val cookie = newUser("editor")
        // Only first_name and password are sent; last_name keeps "Last" from signUp, and the old
        // PASSWORD stops working at the next log-in.
        mvc.perform(
            put("/user/${idOf("editor")}").cookie(cookie).contentType(MediaType.APPLICATION_JSON)
                .content("""{"first_name":"New","password":"N3w#Passw"}""")
        ).andExpect(jsonPath("$.first_name").value("New")).andExpect(jsonPath("$.last_name").value("Last"))
        logIn("editor").andExpect(status().isUnauthorized)
        logIn("editor", "N3w#Passw").andExpect(status().isOk)
    }

    @Test
    fun `delete removes the user, its images and its folder`() {
        val cookie = newUser("deleted")
        mvc.perform(multipart("/image").file(png()).param("name", "deleted-image").cookie(cookie)).andExpect(status().isCreated)
        assertTrue(Files.isDirectory(storage.resolve("deleted")))
        mvc.perform(delete("/user/${idOf("deleted")}").cookie(cookie)).andExpect(status().isOk)
        // Both the user record and its storage folder are gone after the user deletes itself with
        // its own cookie.
        assertFalse(userRepository.existsByUsername("deleted") || Files.exists(storage.resolve("deleted")))
        // the same names are free again: no record of the user or its image is left
        mvc.perform(multipart("/image").file(png()).param("name", "deleted-image").cookie(newUser("deleted")))
            .andExpect(status().isCreated)
    }

    @Test
    fun `icon is uploaded, served where the record points, and deleted`() {
        val cookie = newUser("icon")
        val id = idOf("icon")
        mvc.perform(get("/user/$id/icon").cookie(cookie)).andExpect(status().isNotFound)
        // A gif icon is refused with 415, as gif images are.
        mvc.perform(multipart("/user/$id/icon").file(MockMultipartFile("image", "a.gif", "image/gif", byteArrayOf(1))).cookie(cookie))
            .andExpect(status().isUnsupportedMediaType)
        mvc.perform(multipart("/user/$id/icon").file(png()).cookie(cookie)).andExpect(status().isOk)
        // The icon is stored as icon.png in the user's own folder, beside its images.
        assertTrue(Files.exists(storage.resolve("icon").resolve("icon.png")))
        mvc.perform(get("/user/current").cookie(cookie)).andExpect(jsonPath("$.icon_url").value("/user/$id/icon"))
        mvc.perform(get("/user/$id/icon").cookie(cookie))
            .andExpect(content().contentType(MediaType.IMAGE_PNG)).andExpect(content().bytes(byteArrayOf(1, 2, 3)))
        mvc.perform(delete("/user/$id/icon").cookie(cookie)).andExpect(status().isOk)
        mvc.perform(get("/user/$id/icon").cookie(cookie)).andExpect(status().isNotFound)
        // A second delete finds no icon and answers 404 instead of succeeding again.
        mvc.perform(delete("/user/$id/icon").cookie(cookie)).andExpect(status().isNotFound)
    }

    @Test
    fun `an account idle past the period expires at log-in`() {
        newUser("idle")
        val user = userRepository.findByUsername("idle").get()
        // Sixty seconds past the period puts the last log-in clearly beyond it, so the log-in
        // below is refused and marks the account expired.
        user.lastLoginAt = Instant.now().minusSeconds(userController.userExpirationPeriodSeconds + 60).toEpochMilli()
        userRepository.save(user)
        logIn("idle").andExpect(status().isUnauthorized)
        assertTrue(userRepository.findByUsername("idle").get().expired)
    }

    @Test
    fun `the scheduled expiry marks idle accounts only, and they cannot log in`() {
        signUp("never-logged-in").andExpect(status().isCreated)
        newUser("active")
        val user = userRepository.findByUsername("never-logged-in").get()
        // This user never logged in, so lastLoginAt is still null, and moving createdAt back past
        // the period is what makes the account idle.
        user.createdAt = Instant.now().minusSeconds(userController.userExpirationPeriodSeconds + 60).toEpochMilli()
        userRepository.save(user)
        userController.scheduledUserExpiration()
        // "active" has just logged in, so its recent lastLoginAt keeps it unmarked.
        assertFalse(userRepository.findByUsername("active").get().expired)
        val expired = userRepository.findByUsername("never-logged-in").get()
        assertTrue(expired.expired)
        // no longer idle, yet still refused: the expired mark holds
        expired.createdAt = Instant.now().toEpochMilli()
        userRepository.save(expired)
        logIn("never-logged-in").andExpect(status().isUnauthorized)
    }
}
