/*
 * Spring Data JPA repository for Image entities keyed by Long, with derived queries that check for
 * an image by name or fetch it.
 */
package ru.torbetec.editor.backend.repository

import java.util.Optional

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.repository.query.Param

import ru.torbetec.editor.backend.entity.Image

interface ImageRepository : JpaRepository<Image, Long> {
    fun existsByName(@Param("name") name: String): Boolean
    fun findByName(@Param("name") name: String): Optional<Image>
}
