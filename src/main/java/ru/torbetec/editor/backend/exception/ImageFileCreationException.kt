/*
 * Unchecked error for a failed image file creation; the REST handler answers 409.
 */
package ru.torbetec.editor.backend.exception

class ImageFileCreationException(message: String) : RuntimeException(message)
