/*
 * Unchecked error for a missing image; the REST handler answers 404.
 */
package ru.torbetec.editor.backend.exception

class ImageNotFoundException(message: String?) : RuntimeException(message)
