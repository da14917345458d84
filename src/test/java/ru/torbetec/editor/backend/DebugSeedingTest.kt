/*
 * With app.debug on, start-up seeds accounts, user and user2 to user5 among them, with icons and
 * images that this test downloads as png. Deleting user2 and user4 and then fetching the files of
 * user3 and user5 shows that each account's files lie in a folder of its own. A second start-up
 * run must not seed the images again.
 */
package ru.torbetec.editor.backend

import com.jayway.jsonpath.JsonPath
import javax.servlet.http.Cookie
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import ru.torbetec.editor.backend.config.AppConfiguration

class DebugSeedingTest : ApiTest() {
    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun debug(registry: DynamicPropertyRegistry) {
            registry.add("app.debug") { true }
            // A database of its own keeps the seeded accounts out of the "api" database, which
            // DB_CLOSE_DELAY=-1 keeps alive for the other test classes.
            registry.add("spring.datasource.url") { "jdbc:h2:mem:debug;DB_CLOSE_DELAY=-1" }
        }
    }

    @Autowired
    lateinit var appConfiguration: AppConfiguration

    private fun expectPng(cookie: Cookie, url: String) {
        mvc.perform(get(url).cookie(cookie)).andExpect(status().isOk).andExpect(content().contentType(MediaType.IMAGE_PNG))
    }

    /**
     * The url is taken from the first image in the current user's record and requested as is, so
     * the test does not build image urls itself.
     */
    private fun imageUrl(cookie: Cookie): String =
        JsonPath.read(mvc.perform(get("/user/current").cookie(cookie)).andReturn().response.contentAsString, "$.images[0].url")

    @Test
    fun `debug start seeds users whose files lie in their own folders, once`() {
        val user = cookieOf(logIn("user", "1"))
        mvc.perform(get("/user/current").cookie(user))
            .andExpect(jsonPath("$.icon_url").value("/user/${idOf("user")}/icon")).andExpect(jsonPath("$.images.length()").value(1))
        expectPng(user, "/user/${idOf("user")}/icon")
        expectPng(user, imageUrl(user))

        val admin = admin()
        mvc.perform(delete("/user/${idOf("user2")}").cookie(admin)).andExpect(status().isOk)
        mvc.perform(delete("/user/${idOf("user4")}").cookie(admin)).andExpect(status().isOk)
        expectPng(cookieOf(logIn("user3", "3")), "/user/${idOf("user3")}/icon")
        val user5 = cookieOf(logIn("user5", "5"))
        expectPng(user5, imageUrl(user5))

        appConfiguration.run(null)
        mvc.perform(get("/user/current").cookie(user)).andExpect(jsonPath("$.images.length()").value(1))
        mvc.perform(get("/user/current").cookie(user5)).andExpect(jsonPath("$.images.length()").value(1))
    }
}
