/*
 * Turns exceptions thrown while handling web requests into error responses. Each @ExceptionHandler
 * method pairs a group of exception types with an HTTP status and a log label, then hands off to
 * buildResponseEntity. That method logs the error with its stack trace and wraps the status code,
 * reason phrase, exception message and request URI in a RestErrorResponse. Spring picks the
 * handler whose declared type is closest to the thrown exception, so the Exception catch-all only
 * answers types that no other method lists.
 */
package ru.torbetec.editor.backend.exception

import javax.persistence.EntityExistsException
import javax.servlet.http.HttpServletRequest

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.DataIntegrityViolationException
import org.springframework.http.HttpStatus
import org.springframework.http.HttpStatus.BAD_REQUEST
import org.springframework.http.HttpStatus.CONFLICT
import org.springframework.http.HttpStatus.FORBIDDEN
import org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR
import org.springframework.http.HttpStatus.NOT_FOUND
import org.springframework.http.HttpStatus.UNAUTHORIZED
import org.springframework.http.HttpStatus.UNSUPPORTED_MEDIA_TYPE
import org.springframework.http.ResponseEntity
import org.springframework.http.converter.HttpMessageConversionException
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.transaction.TransactionSystemException
import org.springframework.web.HttpMediaTypeNotSupportedException
import org.springframework.web.HttpRequestMethodNotSupportedException
import org.springframework.web.bind.ServletRequestBindingException
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.method.annotation.MethodArgumentConversionNotSupportedException
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException
import org.springframework.web.multipart.MultipartException
import org.springframework.web.multipart.support.MissingServletRequestPartException

import ru.torbetec.editor.backend.dto.response.RestErrorResponse

@ControllerAdvice
class RestControllerExceptionHandler {
    companion object {
        /**
         * One logger serves every handler, and each handled exception is logged at error level,
         * client errors such as 400 and 404 included.
         */
        private val log: Logger = LoggerFactory.getLogger(RestControllerExceptionHandler::class.java)
    }

    /**
     * Also catches InvalidAuthenticationTokenException, which extends AuthenticationException, so
     * a bad token yields 401.
     */
    @ExceptionHandler(AuthenticationException::class)
    fun authenticationException(e: RuntimeException, httpRequest: HttpServletRequest): ResponseEntity<Any>? {
        return buildResponseEntity("Authentication error", e, UNAUTHORIZED, httpRequest)
    }

    @ExceptionHandler(AccessDeniedException::class)
    fun accessDeniedException(e: RuntimeException, httpRequest: HttpServletRequest): ResponseEntity<Any>? {
        return buildResponseEntity("Access denied", e, FORBIDDEN, httpRequest)
    }

    /**
     * Password and username validation failures share this 400 handler and its "Already exists"
     * log label with the duplicate user and image cases.
     */
    @ExceptionHandler(
        UserAlreadyExistsException::class,
        ImageAlreadyExistsException::class,
        PasswordConstraintException::class,
        InvalidUsernameException::class,
    )
    fun userOrImageAlreadyExistsException(e: RuntimeException, httpRequest: HttpServletRequest): ResponseEntity<Any>? {
        return buildResponseEntity("Already exists", e, BAD_REQUEST, httpRequest)
    }

    @ExceptionHandler(UsernameNotFoundException::class, ImageNotFoundException::class)
    fun userOrImageNotFoundException(e: RuntimeException, httpRequest: HttpServletRequest): ResponseEntity<Any>? {
        return buildResponseEntity("Not found", e, NOT_FOUND, httpRequest)
    }

    @ExceptionHandler(ContentTypeNotSupportedException::class)
    fun unsupportedMediaTypeException(e: RuntimeException, httpRequest: HttpServletRequest): ResponseEntity<Any>? {
        return buildResponseEntity("Unsupported MediaType", e, UNSUPPORTED_MEDIA_TYPE, httpRequest)
    }

    /**
     * A failed image file creation and a reached image limit both answer 409 Conflict.
     */
    @ExceptionHandler(ImageFileCreationException::class, ImagesCountHasReachedLimitException::class)
    fun fileCreationException(e: RuntimeException, httpRequest: HttpServletRequest): ResponseEntity<Any>? {
        return buildResponseEntity("Image file creation filed", e, CONFLICT, httpRequest)
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException::class)
    fun handleHttpRequestMethodNotSupportedException(
        e: HttpRequestMethodNotSupportedException,
        httpRequest: HttpServletRequest,
    ): ResponseEntity<Any>? {
        // Answers 404 and puts the request URI into the log label; the response body still carries
        // the same URI in path.
        return buildResponseEntity("Unsupported request method ${httpRequest.requestURI}", e, NOT_FOUND, httpRequest)
    }

    /**
     * Malformed or unconvertible request input, including bad multipart uploads and missing parts,
     * counts as a client error and gets 400.
     */
    @ExceptionHandler(
        ServletRequestBindingException::class,
        MethodArgumentTypeMismatchException::class,
        MethodArgumentConversionNotSupportedException::class,
        HttpMessageConversionException::class,
        HttpMediaTypeNotSupportedException::class,
        MultipartException::class,
        MissingServletRequestPartException::class,
    )
    fun handleRequestDataException(e: Exception, httpRequest: HttpServletRequest): ResponseEntity<Any>? {
        return buildResponseEntity("Request error", e, BAD_REQUEST, httpRequest)
    }

    /**
     * Constraint violations and failed commits are reported as 400, so they never reach the 500
     * catch-all.
     */
    @ExceptionHandler(
        TransactionSystemException::class,
        DataIntegrityViolationException::class,
        EntityExistsException::class,
    )
    protected fun handlePersistenceException(
        e: RuntimeException,
        httpRequest: HttpServletRequest,
    ): ResponseEntity<Any>? {
        return buildResponseEntity("Persistence exception", e, BAD_REQUEST, httpRequest)
    }

    @ExceptionHandler(Exception::class)
    fun handleException(e: Exception, httpRequest: HttpServletRequest): ResponseEntity<Any>? {
        return buildResponseEntity("Unhandled exception", e, INTERNAL_SERVER_ERROR, httpRequest)
    }

    private fun buildResponseEntity(
        message: String,
        e: Exception,
        status: HttpStatus,
        httpRequest: HttpServletRequest,
    ): ResponseEntity<Any> {
        // Logging comes first, so the full stack trace stays on the server while the client sees
        // only the message.
        log.error(message, e)
        // Example: NOT_FOUND gives status 404, error "Not Found", the exception's message and the
        // request URI as path, and the same HttpStatus sets the response status line.
        return RestErrorResponse(
            status = status.value(),
            error = status.reasonPhrase,
            message = e.localizedMessage,
            path = httpRequest.requestURI
        ).let { ResponseEntity(it, status) }
    }
}
