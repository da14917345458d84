/*
 * Token failure; as an AuthenticationException, the REST handler answers it with 401.
 */
package ru.torbetec.editor.backend.exception

import org.springframework.security.core.AuthenticationException

class InvalidAuthenticationTokenException(message: String?) : AuthenticationException(message)
