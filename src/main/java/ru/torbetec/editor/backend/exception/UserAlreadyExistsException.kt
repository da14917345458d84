/*
 * Unchecked error for a duplicate user; the REST handler answers 400.
 */
package ru.torbetec.editor.backend.exception

class UserAlreadyExistsException(message: String?) : RuntimeException(message)
