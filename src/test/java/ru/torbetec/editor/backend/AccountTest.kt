/*
 * Drives sign-up, log-in, the auth_token cookie, log-out, start-up seeding and CORS through the
 * endpoints that ApiTest wraps. Sign-up and log-in are tried with JSON bodies and with form
 * parameters under the same snake_case names, and refusals are checked for their status and path
 * fields. Each test uses usernames of its own, since users and their files outlive each test.
 */
package ru.torbetec.editor.backend

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.header
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import ru.torbetec.editor.backend.config.AppConfiguration
import ru.torbetec.editor.backend.repository.RoleRepository

class AccountTest : ApiTest() {
    @Autowired
    lateinit var roleRepository: RoleRepository

    @Autowired
    lateinit var appConfiguration: AppConfiguration

    @Test
    fun `start creates the roles and the admin once`() {
        // This run already happened when the context started, so a second call shows it can repeat
        // without failing; Role.name and User.username are unique columns, so inserting either
        // again would be refused.
        appConfiguration.run(null)
        assertTrue(roleRepository.existsByName("ADMIN") && roleRepository.existsByName("USER"))
        mvc.perform(get("/user/current").cookie(admin())).andExpect(jsonPath("$.username").value(adminUsername))
    }

    @Test
    fun `sign up as JSON and as a form`() {
        signUp("json-signup").andExpect(status().isCreated)
        mvc.perform(
            post("/signup").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .param("username", "form-signup").param("first_name", "F").param("last_name", "L").param("password", PASSWORD)
        ).andExpect(status().isCreated)
        // Logging in as the form user shows its password was stored in a usable form, not only
        // that 201 came back.
        logIn("form-signup").andExpect(status().isOk)
    }

    @Test
    fun `sign up refuses a taken name, a weak password and a name that is not one folder under the storage root`() {
        signUp("taken").andExpect(status().isCreated)
        // "taken" was signed up just above, "Sh0rt#Pas" has 9 characters against the minimum of 10
        // set in ApiTest, and ".." and "taken/inner" would not name one folder directly under the
        // storage root.
        val refused = listOf(
            "taken" to PASSWORD, "weak" to "password", "short" to "Sh0rt#Pas", "named" to "named#Pass1",
            ".." to PASSWORD, "taken/inner" to PASSWORD,
        )
        for ((username, password) in refused) {
            signUp(username, password).andExpect(status().isBadRequest)
                .andExpect(jsonPath("$.status").value(400)).andExpect(jsonPath("$.path").value("/signup"))
        }
    }

    @Test
    fun `log in as JSON and as a form sets the auth cookie`() {
        signUp("login").andExpect(status().isCreated)
        logIn("login").andExpect(status().isOk).andExpect(jsonPath("$.username").value("login"))
            .andExpect(cookie().httpOnly("auth_token", true))
        // cookieOf fails unless the form log-in answers 200 and sets auth_token, so this line
        // needs no expectation of its own.
        cookieOf(mvc.perform(post("/login").contentType(MediaType.APPLICATION_FORM_URLENCODED).param("username", "login").param("password", PASSWORD)))
    }

    @Test
    fun `log in with a wrong password is 401 and as an unknown user 404`() {
        signUp("wrong-password").andExpect(status().isCreated)
        // A known user with a wrong password gets 401, while an unknown username gets 404.
        logIn("wrong-password", "Wr0ng#Pass").andExpect(status().isUnauthorized).andExpect(jsonPath("$.status").value(401))
        logIn("nobody").andExpect(status().isNotFound)
    }

    @Test
    fun `current user needs the cookie`() {
        val cookie = newUser("current")
        mvc.perform(get("/user/current").cookie(cookie)).andExpect(status().isOk).andExpect(jsonPath("$.username").value("current"))
        mvc.perform(get("/user/current")).andExpect(status().isUnauthorized)
    }

    @Test
    fun `log out clears the cookie, and without a log-in says so`() {
        // A max age of 0 on auth_token tells the client to drop the cookie.
        mvc.perform(post("/logout").cookie(newUser("logout")))
            .andExpect(jsonPath("$.message").value("Logged out")).andExpect(cookie().maxAge("auth_token", 0))
        mvc.perform(get("/logout")).andExpect(jsonPath("$.message").value("Was not logged-in"))
    }

    @Test
    fun `CORS preflight is answered for any origin and cached an hour`() {
        // This is a preflight for DELETE from an arbitrary origin: every origin is allowed with
        // "*", and the answer may be cached for 3600 seconds.
        mvc.perform(options("/image/1").header(HttpHeaders.ORIGIN, "http://example.org").header(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD, "DELETE"))
            .andExpect(status().isOk)
            .andExpect(header().string(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "*"))
            .andExpect(header().string(HttpHeaders.ACCESS_CONTROL_MAX_AGE, "3600"))
    }
}
