/*
 * Servlet filter that runs once per request, reads the auth token from its cookie and, when the
 * token validates, loads the user it names and stores an authenticated token for that user in the
 * security context. The three collaborators are field-injected by Spring. If any step throws, the
 * error is logged and the request carries on unauthenticated.
 */
package ru.torbetec.editor.backend.security.jwt

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource
import org.springframework.web.filter.OncePerRequestFilter
import ru.torbetec.editor.backend.security.CookieUtil
import ru.torbetec.editor.backend.service.UserDetailsServiceImpl

class JwtAuthTokenFilter : OncePerRequestFilter() {
    companion object {
        val log: Logger = LoggerFactory.getLogger(JwtAuthTokenFilter::class.java)
    }

    @Autowired
    private var tokenProvider: JwtProvider? = null

    @Autowired
    private var userDetailsService: UserDetailsServiceImpl? = null

    @Autowired
    private var cookieUtil: CookieUtil? = null

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        try {
            val authToken: String? = cookieUtil!!.getAuthTokenFromCookie(request)

            if (authToken != null && tokenProvider!!.validateJwtToken(authToken)) {
                val username: String = tokenProvider!!.getUserNameFromJwtToken(authToken)
                val userDetails = userDetailsService!!.loadUserByUsername(username)

                // Credentials are null because the validated token already proves identity; this
                // three-argument constructor marks the authentication as already authenticated.
                val authentication = UsernamePasswordAuthenticationToken(
                    userDetails,
                    null,
                    userDetails.authorities
                )
                // Adds the client's remote address and session id from the request.
                authentication.details = WebAuthenticationDetailsSource().buildDetails(request)

                SecurityContextHolder.getContext().authentication = authentication
            }
        } catch (e: Exception) {
            log.error("Can NOT set user authentication", e)
        }

        // Runs on every path, so this filter never rejects a request itself.
        filterChain.doFilter(request, response)
    }
}
