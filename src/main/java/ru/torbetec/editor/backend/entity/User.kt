package ru.torbetec.editor.backend.entity

import java.time.Instant
import java.time.LocalDateTime
import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany
import javax.persistence.Table
import org.hibernate.annotations.UpdateTimestamp

/**
 * "user" is a reserved word in H2, hence the table name. Timestamps createdAt and lastLoginAt are
 * epoch milliseconds. Images are saved and removed with their owner.
 */
@Entity
@Table(name = "users")
class User(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long? = null,

    @Column(unique = true, nullable = false)
    var username: String,

    var firstName: String,

    var lastName: String,

    var about: String? = null,

    var password: String,

    var iconRelativePath: String? = null,

    var createdAt: Long = Instant.now().toEpochMilli(),

    @UpdateTimestamp
    var modifiedAt: LocalDateTime = LocalDateTime.now(),

    var lastLoginAt: Long? = null,

    var expired: Boolean = false,

    @ManyToMany(fetch = FetchType.EAGER)
    var roles: MutableSet<Role> = mutableSetOf(),

    @OneToMany(mappedBy = "user", cascade = [CascadeType.ALL])
    var images: MutableList<Image> = mutableListOf(),
)
