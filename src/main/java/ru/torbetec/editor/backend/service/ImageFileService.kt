/*
 * Stores uploaded images as files in a caller-given folder, serves them back with a detected media
 * type, and deletes files or folders. Uploads are checked against a configured list of image
 * content types before anything touches the disk. Each is then written under a caller name, the
 * original file name or a random UUID. saveImage returns only the bare file name, while reads and
 * deletes take full paths.
 */
package ru.torbetec.editor.backend.service

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.io.FileSystemResource
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile

import ru.torbetec.editor.backend.exception.ContentTypeNotSupportedException
import ru.torbetec.editor.backend.exception.ImageFileCreationException

@Service
class ImageFileService {

    /**
     * The property holds comma-separated subtypes such as "jpeg,png"; the initializer holds the
     * same default pair.
     */
    @Value("#{'\${app.storage.image.types}'.split(',')}")
    private val supportedImageTypesStrings: Array<String> = arrayOf("jpeg", "png")
    /**
     * Built on first use, so it sees the injected list; "png" becomes "image/png", which is
     * compared exactly with the upload's content type.
     */
    private val supportedImageTypes by lazy { supportedImageTypesStrings.map { "image/$it" } }

    companion object {

        val log: Logger = LoggerFactory.getLogger(ImageFileService::class.java)
    }

    fun saveImage(
        outputFolderPath: String,
        multipartFile: MultipartFile,
        name: String? = null,
        useOriginalFileName: Boolean = false
    ): String {
        // A null content type is rejected too; this exception is thrown outside the try, so it
        // reaches the caller unwrapped.
        if (!isContentTypeSupported(multipartFile.contentType)) {
            throw ContentTypeNotSupportedException("Content type \"${multipartFile.contentType}\" not supported")
        }

        try {
            val baseFolder = Paths.get(outputFolderPath).toAbsolutePath().normalize().also {
                Files.createDirectories(it)
            }

            // For example, name "avatar" with image/png gives "avatar.png"; the original name is
            // kept verbatim only when requested and not blank, otherwise a UUID is used.
            val fileName = when {
                name != null -> "$name.${getExtension(multipartFile.contentType)}"
                useOriginalFileName && multipartFile.originalFilename!!.isNotBlank() -> multipartFile.originalFilename!!
                else -> "${UUID.randomUUID()}.${getExtension(multipartFile.contentType)}"
            }
            val filePath = baseFolder
                .resolve(fileName)
                .toAbsolutePath()
                .normalize()
            // Rejects names that escape the folder after normalization, such as "../x.png", or
            // that name the folder itself, such as ".".
            if (!filePath.startsWith(baseFolder) || filePath == baseFolder) {
                throw IOException("File name \"$fileName\" resolves outside of \"$outputFolderPath\"")
            }
            Files.write(
                filePath,
                multipartFile.bytes,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
            )

            return fileName
        } catch (e: Exception) {
            // Every failure in this block, the path check included, becomes one exception that
            // carries only the cause's text.
            throw ImageFileCreationException("Error while saving profile image, cause=$e")
        }
    }

    fun getImage(filePath: String): Pair<MediaType, FileSystemResource>? {
        val imagePath = Paths.get(filePath).toAbsolutePath()

        try {
            // Returns null both when the file is missing and when an IOException occurs. A type that
            // can't be detected is served as application/octet-stream.
            return if (Files.exists(imagePath)) {
                val contentTypeStr = Files.probeContentType(imagePath) ?: MediaType.APPLICATION_OCTET_STREAM_VALUE
                val mediaType = MediaType.parseMediaType(contentTypeStr)
                mediaType to FileSystemResource(imagePath)
            } else null
        } catch (e: IOException) {
            log.error("Failed to get image \"$filePath\"", e)
        }

        return null
    }

    fun deleteImage(filePath: String): Boolean {
        // Returns false, and logs a warning, also when the file was simply absent.
        val success = Files.deleteIfExists(Paths.get(filePath).toAbsolutePath())
        if (!success) {
            log.warn("Failed to delete file \"$filePath\"")
        }

        return success
    }

    fun deleteFolder(folderPath: String): Boolean {
        // Deletes contents bottom-up; false means some entries may remain while others are already
        // gone.
        val success = Paths.get(folderPath).toAbsolutePath().toFile().deleteRecursively()
        if (!success) {
            log.warn("Failed to remove [full] folder \"$folderPath\"")
        }

        return success
    }

    private fun isContentTypeSupported(contentType: String?): Boolean {
        return supportedImageTypes.contains(contentType)
    }

    fun getExtension(contentType: String?): String {
        return when (contentType) {
            "image/jpeg" -> "jpg"
            "image/gif" -> "gif"
            "image/png" -> "png"
            else -> "unk"
        }
    }
}
