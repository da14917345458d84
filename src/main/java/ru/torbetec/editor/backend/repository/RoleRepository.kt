/*
 * Spring Data JPA repository for Role keyed by Long; the name lookup returns the Role itself
 * rather than an Optional.
 */
package ru.torbetec.editor.backend.repository

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.repository.query.Param

import ru.torbetec.editor.backend.entity.Role

interface RoleRepository : JpaRepository<Role, Long> {
    fun existsByName(@Param("name") name: String): Boolean
    fun findByName(@Param("name") name: String): Role
}
