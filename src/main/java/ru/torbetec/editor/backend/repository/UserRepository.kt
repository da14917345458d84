/*
 * Spring Data JPA repository for User with derived username lookups and a bulk JPQL update that
 * marks inactive accounts as expired.
 */
package ru.torbetec.editor.backend.repository

import java.util.Optional

import javax.transaction.Transactional

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

import ru.torbetec.editor.backend.entity.User

interface UserRepository : JpaRepository<User, Long> {
    fun existsByUsername(@Param("username") username: String): Boolean
    fun findByUsername(@Param("username") username: String): Optional<User>

    @Modifying
    @Transactional
    @Query("UPDATE User u SET u.expired = TRUE WHERE (u.lastLoginAt IS NOT NULL AND u.lastLoginAt < ?1) OR (u.lastLoginAt IS NULL AND u.createdAt < ?1)")
    fun expireUsers(borderlineTimestamp: Long)
}
