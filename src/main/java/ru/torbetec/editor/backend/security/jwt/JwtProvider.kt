/*
 * Issues and checks HS512-signed JWTs whose subject is the username, using a configured secret and
 * a validity period in seconds. validateJwtToken turns the listed parse failures into a logged
 * false. getUserNameFromJwtToken parses again and throws on a bad token, so callers validate
 * first, as the auth filter does.
 */
package ru.torbetec.editor.backend.security.jwt

import io.jsonwebtoken.ExpiredJwtException
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.MalformedJwtException
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.SignatureException
import io.jsonwebtoken.UnsupportedJwtException
import java.util.Date
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
class JwtProvider {
    companion object {
        private val log = LoggerFactory.getLogger(JwtProvider::class.java)
    }

    @Value("\${app.security.auth_token.secret}")
    lateinit var jwtSecret: String

    @Value("\${app.security.auth_token.validity.period}")
    var jwtExpiration: Int = 0

    /**
     * Expiry is now plus the period in milliseconds: with a period of 3600 the token expires one
     * hour after issue. The 1000L makes the product a Long, so large periods do not overflow Int.
     */
    fun generateJwtToken(username: String): String {
        return Jwts.builder()
            .setSubject(username)
            .setIssuedAt(Date())
            .setExpiration(Date(Date().time + jwtExpiration * 1000L))
            .signWith(SignatureAlgorithm.HS512, jwtSecret)
            .compact()
    }

    /**
     * Parsing checks both the signature and the expiry. Exception types not listed below are not
     * caught and reach the caller.
     */
    fun validateJwtToken(authToken: String): Boolean {
        try {
            Jwts.parser().setSigningKey(jwtSecret).parseClaimsJws(authToken)
            return true
        } catch (e: SignatureException) {
            log.error("Invalid JWT signature", e)
        } catch (e: MalformedJwtException) {
            log.error("Invalid JWT token", e)
        } catch (e: ExpiredJwtException) {
            log.error("Expired JWT token", e)
        } catch (e: UnsupportedJwtException) {
            log.error("Unsupported JWT token", e)
        } catch (e: IllegalArgumentException) {
            log.error("JWT claims string is empty", e)
        }

        return false
    }

    fun getUserNameFromJwtToken(token: String): String {
        return Jwts.parser().setSigningKey(jwtSecret).parseClaimsJws(token).body.subject
    }
}
