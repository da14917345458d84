/*
 * Unchecked error for a duplicate image; the REST handler answers 400.
 */
package ru.torbetec.editor.backend.exception

class ImageAlreadyExistsException(message: String?) : RuntimeException(message)
