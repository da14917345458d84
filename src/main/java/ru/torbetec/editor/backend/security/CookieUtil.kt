/*
 * Builds, sets, clears and reads the HTTP-only auth-token cookie, whose name and default lifetime
 * come from configuration. The set and clear methods append a Set-Cookie header to the response,
 * and getAuthTokenFromCookie looks the same name up on an incoming request.
 */
package ru.torbetec.editor.backend.security

import javax.servlet.http.HttpServletRequest
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpCookie
import org.springframework.http.HttpHeaders
import org.springframework.http.ResponseCookie
import org.springframework.stereotype.Service

@Service
class CookieUtil {
    @Value("\${app.security.auth_token.name}")
    private lateinit var authTokenCookieName: String

    /**
     * Serves as the cookie's Max-Age in seconds and as the default duration for both create and
     * set.
     */
    @Value("\${app.security.auth_token.validity.period}")
    private var authTokenMaxAge: Long = 0

    fun createAuthTokenCookie(authToken: String, duration: Long = authTokenMaxAge): HttpCookie {
        return ResponseCookie.from(authTokenCookieName, authToken)
            .maxAge(duration)
            .httpOnly(true)
            .path("/")
            .build()
    }

    fun setAuthTokenCookie(responseHeaders: HttpHeaders, authToken: String, duration: Long = authTokenMaxAge) {
        responseHeaders.add(HttpHeaders.SET_COOKIE, createAuthTokenCookie(authToken, duration).toString())
    }

    /**
     * Max-Age 0 tells the browser to delete the cookie at once; the name and path "/" must match
     * those used when setting it, or the browser treats it as a different cookie.
     */
    fun clearAuthTokenCookie(responseHeaders: HttpHeaders) {
        responseHeaders.add(
            HttpHeaders.SET_COOKIE,
            ResponseCookie.from(authTokenCookieName, "")
                .maxAge(0)
                .httpOnly(true)
                .path("/")
                .build()
                .toString()
        )
    }

    /**
     * Returns the value of the first cookie whose name matches, or null when the request carries
     * no cookies or none matches.
     */
    fun getAuthTokenFromCookie(request: HttpServletRequest): String? {
        val cookies = request.cookies

        if (cookies != null) {
            for (cookie in cookies) {
                if (authTokenCookieName == cookie.name) {
                    return cookie.value
                }
            }
        }

        return null
    }
}
