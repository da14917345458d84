/*
 * Starts the application with an in-memory H2 database and a temporary storage folder, and gives
 * subclasses helpers that sign up, log in and take the auth_token cookie from answers. The fixed
 * properties set the limits that subclasses test against: two images per user, jpeg, png and bmp
 * only, and passwords of at least 10 characters. newUser runs signUp and then logIn, and returns
 * the cookie for later requests.
 */
package ru.torbetec.editor.backend

import java.nio.file.Files
import java.nio.file.Path
import javax.servlet.http.Cookie
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.mock.web.MockMultipartFile
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.ResultActions
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import ru.torbetec.editor.backend.repository.UserRepository

/**
 * The real application with a throw-away in-memory database and storage folder, driven through
 * MockMvc. Each test signs up users of its own.
 */
@SpringBootTest(
    properties = [
        "spring.datasource.url=jdbc:h2:mem:api;DB_CLOSE_DELAY=-1", "app.storage.image.count.limit=2",
        "app.storage.image.types=jpeg,png,bmp", "app.security.password.length.min=10",
    ]
)
@AutoConfigureMockMvc
abstract class ApiTest {
    companion object {
        const val PASSWORD = "Str0ng#Pass"
        /**
         * Created once when the companion loads, so all test classes share one folder; each user's
         * files go in a folder named after the username, which is why tests pick distinct names.
         */
        val storage: Path = Files.createTempDirectory("editor-storage")

        @JvmStatic
        @DynamicPropertySource
        fun storageRoot(registry: DynamicPropertyRegistry) {
            // The folder name is known only at run time, so the root is supplied here rather than
            // in the fixed properties list.
            registry.add("app.storage.image.fs.root") { storage.toString() }
        }

        /**
         * Three bytes under the part name "image"; the image tests read these same bytes back as
         * the stored contents.
         */
        fun png() = MockMultipartFile("image", "a.png", "image/png", byteArrayOf(1, 2, 3))
    }

    @Autowired
    lateinit var mvc: MockMvc

    @Autowired
    lateinit var userRepository: UserRepository

    fun signUp(username: String, password: String = PASSWORD): ResultActions = mvc.perform(
        post("/signup").contentType(MediaType.APPLICATION_JSON)
            .content("""{"username":"$username","first_name":"First","last_name":"Last","password":"$password"}""")
    )

    fun logIn(username: String, password: String = PASSWORD): ResultActions = mvc.perform(
        post("/login").contentType(MediaType.APPLICATION_JSON)
            .content("""{"username":"$username","password":"$password"}""")
    )

    /**
     * Fails unless the answer is 200; the !! turns a missing auth_token cookie into an exception.
     */
    fun cookieOf(result: ResultActions): Cookie = result.andExpect(status().isOk).andReturn().response.getCookie("auth_token")!!

    /** Signs up and logs in a new user; gives its auth cookie. */
    fun newUser(username: String): Cookie {
        signUp(username).andExpect(status().isCreated)
        return cookieOf(logIn(username))
    }

    /**
     * get() throws if no user has that username.
     */
    fun idOf(username: String): Long = userRepository.findByUsername(username).get().id!!

    @Value("\${app.defaults.admin.username}")
    lateinit var adminUsername: String

    @Value("\${app.defaults.admin.password}")
    lateinit var adminPassword: String

    fun admin(): Cookie = cookieOf(logIn(adminUsername, adminPassword))
}
