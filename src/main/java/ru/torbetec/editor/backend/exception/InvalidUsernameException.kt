/*
 * Unchecked error for a rejected username; the REST handler answers 400.
 */
package ru.torbetec.editor.backend.exception

class InvalidUsernameException(message: String?) : RuntimeException(message)
