/*
 * Unchecked error when the image count limit is reached; the REST handler answers 409.
 */
package ru.torbetec.editor.backend.exception

class ImagesCountHasReachedLimitException(message: String?) : RuntimeException(message)
