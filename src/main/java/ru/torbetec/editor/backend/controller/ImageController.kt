/*
 * Provides a REST API for a user's images: each record holds a name, an optional description and a
 * file path relative to a storage root, while the bytes sit on disk in a folder named after the
 * owner. Every handler first resolves the logged-in User from the Principal. Handlers for a single
 * image then load the record and require that the caller owns it or has the ADMIN role. Writes
 * save the file first, then save the record and re-read it by name, deleting the new file if the
 * record cannot be found. Deletes remove the file before the record.
 */
package ru.torbetec.editor.backend.controller

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.core.Authentication
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile
import ru.torbetec.editor.backend.dto.response.GeneralResponse
import ru.torbetec.editor.backend.dto.response.ImageRecord
import ru.torbetec.editor.backend.entity.Image
import ru.torbetec.editor.backend.entity.User
import ru.torbetec.editor.backend.exception.ImageAlreadyExistsException
import ru.torbetec.editor.backend.exception.ImageFileCreationException
import ru.torbetec.editor.backend.exception.ImageNotFoundException
import ru.torbetec.editor.backend.exception.ImagesCountHasReachedLimitException
import ru.torbetec.editor.backend.repository.ImageRepository
import ru.torbetec.editor.backend.repository.UserRepository
import ru.torbetec.editor.backend.service.ImageFileService
import java.nio.file.Paths
import java.security.Principal

@RestController
class ImageController(
    private val imageRepository: ImageRepository,
    private val userRepository: UserRepository,
    private val imageFileService: ImageFileService,
) {
    companion object {
        private val log = LoggerFactory.getLogger(ImageController::class.java)
    }

    /**
     * Root folder of the image store. Records keep only paths relative to it.
     */
    @Value("\${app.storage.image.fs.root}")
    lateinit var fsRoot: String

    /**
     * Per-user cap on images. The initializer is overwritten when Spring injects the property.
     */
    @Value("\${app.storage.image.count.limit}")
    var imagesCountLimit: Long = 10

    @PostMapping(consumes = [MediaType.MULTIPART_FORM_DATA_VALUE], value = ["/image"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun createImage(
        @RequestParam("name") name: String,
        @RequestParam("about") about: String?,
        @RequestParam("image") imageMultipartFile: MultipartFile,
        principal: Principal
    ): ResponseEntity<Any> {
        val user = getLoggedInUser(principal)
        // The check uses >=, so with a limit of 10 a user holding 9 images may add a tenth, and
        // one holding 10 is refused.
        if (user.images.size >= imagesCountLimit)
            throw ImagesCountHasReachedLimitException("Images count has reached the limit")
        // Names are checked across all users' images, and the lookup by name below relies on them
        // being unique.
        if (imageRepository.existsByName(name))
            throw ImageAlreadyExistsException("Image already exists")
        // saveImage writes the upload into the owner's folder, and its result is joined with the
        // username; for example, user "bob" and file "a.png" give "bob/a.png" on a Unix file
        // system.
        val image = Image(
            name = name,
            about = about,
            fileRelativePath = makeFileRelativePath(imageFileService.saveImage(getUserFolderPath(user), imageMultipartFile), user),
            user = user
        )
        // The record is stored by saving the owner, not through imageRepository.
        user.images.add(image)
        userRepository.save(user)
        // Re-reading by name confirms the row exists and returns the stored copy. If it is
        // missing, the file just written is removed so it does not stay on disk without a record.
        val found = imageRepository.findByName(name)
        if (found.isEmpty) {
            imageFileService.deleteImage(makeImagePath(image.fileRelativePath))
            throw ImageFileCreationException("Failed to save image to the DB")
        }
        return ResponseEntity(ImageRecord.Factory.fromImage(found.get()), HttpStatus.CREATED)
    }

    @GetMapping("/image")
    fun getImages(principal: Principal): List<ImageRecord>? {
        val user = getLoggedInUser(principal)
        // There is no admin bypass here: admins also get only their own images.
        return user.images.map { ImageRecord.Factory.fromImage(it) }
    }

    @GetMapping("/image/{id}")
    fun getImage(@PathVariable("id") id: Long, principal: Principal): ImageRecord? {
        return ImageRecord.Factory.fromImage(checkIfExistsAndAccessRights(getLoggedInUser(principal), id))
    }

    @GetMapping("/image/{id}/contents")
    fun getImageContents(@PathVariable("id") id: Long, principal: Principal): ResponseEntity<Any>? {
        val user = getLoggedInUser(principal)
        // The non-null assertion turns a null result from getImage into an exception instead of an
        // empty body.
        val (contentType, fsResource) = imageFileService.getImage(makeImagePath(checkIfExistsAndAccessRights(user, id).fileRelativePath))!!
        return ResponseEntity
            .ok()
            .contentType(contentType)
            .body(fsResource)
    }

    @PutMapping(consumes = [MediaType.MULTIPART_FORM_DATA_VALUE], value = ["/image/{id}"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun updateImage(
        @PathVariable("id") id: Long,
        @RequestParam("name") name: String?,
        @RequestParam("about") about: String?,
        @RequestParam("image") imageMultipartFile: MultipartFile?,
        principal: Principal
    ): ImageRecord? {
        val user = getLoggedInUser(principal)
        val image = checkIfExistsAndAccessRights(user, id)
        // Fields that were not supplied keep their current values. A new file goes to the owner's
        // folder, and the old one is deleted once the record is saved.
        val oldFileRelativePath = image.fileRelativePath
        // A new file goes into the owner's folder, not the caller's, so an admin replacing another
        // user's file leaves it with that user.
        image.fileRelativePath =
            if (imageMultipartFile != null) makeFileRelativePath(imageFileService.saveImage(getUserFolderPath(image.user), imageMultipartFile), image.user) else image.fileRelativePath
        image.name = name ?: image.name
        image.about = about ?: image.about
        imageRepository.save(image)
        // The lookup uses the name after the update, which may be the new one.
        val found = imageRepository.findByName(image.name)
        if (found.isEmpty) {
            imageFileService.deleteImage(makeImagePath(image.fileRelativePath))
            throw ImageFileCreationException("Failed to save image to the DB")
        }
        // When no file was uploaded both paths are equal, so the comparison keeps the current
        // file.
        if (image.fileRelativePath != oldFileRelativePath) imageFileService.deleteImage(makeImagePath(oldFileRelativePath))
        return ImageRecord.Factory.fromImage(found.get())
    }

    @DeleteMapping("/image/{id}")
    fun deleteImage(@PathVariable("id") id: Long, principal: Principal): ResponseEntity<Any>? {
        val user = getLoggedInUser(principal)
        val image = checkIfExistsAndAccessRights(user, id)
        // The order is: file from disk, then the entry in the user's list, then the row by id.
        imageFileService.deleteImage(makeImagePath(image.fileRelativePath))
        user.images.remove(image)
        userRepository.save(user)
        imageRepository.deleteById(image.id!!)
        return ResponseEntity(GeneralResponse("Image successfully deleted"), HttpStatus.OK)
    }

    /**
     * A foreign image raises the same exception as a missing id, so callers cannot tell the two
     * apart. The mismatch is only logged.
     */
    private fun checkIfExistsAndAccessRights(user: User, id: Long): Image {
        val image = imageRepository.findById(id).orElseThrow {
            ImageNotFoundException("Image not found")
        }
        if (!isAdmin(user) && image.user != user) {
            log.warn("Image \"$id\" doesn't belong to non-admin user \"${user.id}\"")
            throw ImageNotFoundException("Image not found")
        }
        return image
    }

    private fun getLoggedInUser(principal: Principal): User {
        // This expects the Principal to be an Authentication whose principal is a UserDetails; any
        // other type fails with ClassCastException. The User entity is then reloaded by username.
        val principalUserDetails = (principal as Authentication).principal as UserDetails
        val username = principalUserDetails.username
        return userRepository.findByUsername(username).orElseThrow {
            UsernameNotFoundException("User \"${principalUserDetails.username}\" not found")
        }
    }

    private fun isAdmin(user: User): Boolean {
        // The role name must match "ADMIN" exactly, so a role named "ROLE_ADMIN" does not count.
        return user.roles.map { it.name }.contains("ADMIN")
    }

    private fun getUserFolderPath(user: User): String {
        // For example, root "/data" and user "bob" give "/data/bob".
        return Paths.get(fsRoot).resolve(user.username).toString()
    }

    private fun makeImagePath(imageRelativeFilePath: String): String {
        // Resolves a stored relative path against the root; for example, "bob/a.png" becomes
        // "/data/bob/a.png".
        return Paths.get(fsRoot).resolve(imageRelativeFilePath).toString()
    }

    private fun makeFileRelativePath(fileName: String, user: User): String {
        return Paths.get(user.username).resolve(fileName).toString()
    }
}
