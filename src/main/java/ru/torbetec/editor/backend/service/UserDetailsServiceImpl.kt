/*
 * Loads a user by username through the repository for Spring Security, throwing
 * UsernameNotFoundException when none matches. Each stored role name becomes a granted authority
 * as is. Only the expired flag comes from the stored user; locked, credentials-expired and
 * disabled are always false.
 */
package ru.torbetec.editor.backend.service

import javax.transaction.Transactional

import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.stereotype.Service

import ru.torbetec.editor.backend.repository.UserRepository

@Service
class UserDetailsServiceImpl(var userRepository: UserRepository) : UserDetailsService {

    @Transactional
    override fun loadUserByUsername(username: String): UserDetails {
        val user = userRepository
            .findByUsername(username)
            .orElseThrow { UsernameNotFoundException("User \"$username\" not found") }

        // No prefix is added, so a role named "ADMIN" yields the authority "ADMIN".
        val authorities = user.roles.map { SimpleGrantedAuthority(it.name) }

        return org.springframework.security.core.userdetails.User
            .withUsername(username)
            .password(user.password)
            .authorities(authorities)
            .accountExpired(user.expired)
            .accountLocked(false)
            .credentialsExpired(false)
            .disabled(false)
            .build()
    }
}
