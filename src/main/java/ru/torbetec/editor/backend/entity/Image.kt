package ru.torbetec.editor.backend.entity

import java.time.LocalDateTime
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne
import org.hibernate.annotations.UpdateTimestamp

/**
 * fileRelativePath is relative to the storage root, as username/fileName.
 */
@Entity
class Image(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long? = null,

    @Column(unique = true, nullable = false)
    var name: String,

    var about: String? = null,

    var fileRelativePath: String,

    @ManyToOne(optional = false)
    var user: User,

    var createdAt: LocalDateTime = LocalDateTime.now(),

    @UpdateTimestamp
    var modifiedAt: LocalDateTime = LocalDateTime.now(),
)
