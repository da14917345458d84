/*
 * Unchecked error for an unsupported content type; the REST handler answers 415.
 */
package ru.torbetec.editor.backend.exception

class ContentTypeNotSupportedException(message: String?) : RuntimeException(message)
