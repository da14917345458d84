/*
 * Seeds the database when the application starts. It makes sure the ADMIN and USER roles and the
 * configured admin account exist. When the debug flag is set, it also creates or reloads five test
 * users and gives some of them icons and images, copying the files from classpath resources into
 * the image storage root. An existence check comes before each insert, so the runner can repeat on
 * every start without duplicating roles or users. Roles must be saved before the admin and test
 * users look them up by name. Entities keep only paths relative to fsRoot.
 */
package ru.torbetec.editor.backend.config

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.UUID
import javax.transaction.Transactional
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner
import org.springframework.core.io.ClassPathResource
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Component
import ru.torbetec.editor.backend.entity.Image
import ru.torbetec.editor.backend.entity.Role
import ru.torbetec.editor.backend.entity.User
import ru.torbetec.editor.backend.repository.RoleRepository
import ru.torbetec.editor.backend.repository.UserRepository

@Component
class AppConfiguration @Autowired constructor(
    val userRepository: UserRepository,
    val roleRepository: RoleRepository,
    val passwordEncoder: PasswordEncoder
): ApplicationRunner {

    /**
     * Defaults to false when the property is absent, so test users are seeded only when the flag
     * is set explicitly.
     */
    @Value("\${app.debug:false}")
    var debug: Boolean = false

    @Value("\${app.defaults.admin.username}")
    lateinit var adminUsername: String

    @Value("\${app.defaults.admin.password}")
    lateinit var adminPassword: String

    /**
     * Base directory that copyImageFile resolves every stored relative icon and image path
     * against.
     */
    @Value("\${app.storage.image.fs.root}")
    lateinit var fsRoot: String

    @Transactional
    override fun run(args: ApplicationArguments?) {
        if (!roleRepository.existsByName("ADMIN")) {
            val adminRole = Role(name = "ADMIN")
            roleRepository.save(adminRole)
        }
        if (!roleRepository.existsByName("USER")) {
            val userRole = Role(name = "USER")
            roleRepository.save(userRole)
        }

        if (!userRepository.existsByUsername(adminUsername)) {
            val adminPasswordHash = passwordEncoder.encode(adminPassword)
            val adminEntity = User(
                username = adminUsername,
                firstName = "Admin",
                lastName = "Admin",
                about = "He/she/their is/are an admin",
                password = adminPasswordHash,
            )
            // The role block above guarantees the ADMIN role exists by the time it is looked up
            // here.
            adminEntity.roles = mutableSetOf(roleRepository.findByName("ADMIN"))
            userRepository.save(adminEntity)
        }

        // In debug mode, seed test users with sample icons and images
        if (debug) {
            // Index i maps to username "user" when i is 1 and to "user<i>" otherwise, so i=3 gives
            // "user3" at users[2]. Users that already exist are reloaded rather than recreated,
            // which keeps their images.
            val users = (1..5).map { i ->
                if (userRepository.existsByUsername("user${if (i > 1) i else ""}")) {
                    userRepository.findByUsername("user${if (i > 1) i else ""}").get()
                } else {
                    // New users get an about text only from i=3 on. Each password is encoded from
                    // the index.
                    User(
                        username = "user${if (i > 1) i else ""}",
                        firstName = "User $i",
                        lastName = "Userovich",
                        about = if (i > 2) "Test user $i" else null,
                        password = passwordEncoder.encode(i.toString()),
                        lastLoginAt = Instant.now().toEpochMilli(),
                        roles = mutableSetOf(roleRepository.findByName("USER"))
                    )
                }
            }

            val circle1IconImage = ClassPathResource("debug/1-circle.png").file
            val circle2IconImage = ClassPathResource("debug/2-circle.png").file
            val jackieImage = ClassPathResource("debug/jackie.png").file
            val markusImage = ClassPathResource("debug/marcus.png").file

            // Directory names match usernames: users[0] is "user", users[2] is "user3" and
            // users[4] is "user5".
            val user0FsPath = Paths.get(fsRoot).resolve("user").toAbsolutePath()
            // The directory must exist before copyImageFile writes into it.
            Files.createDirectories(user0FsPath)
            users[0].iconRelativePath = Paths.get("user").resolve("icon.png").toString()
            // The image is added only when the list is empty, so repeated starts don't pile up
            // duplicates. The icon below is rewritten on every start.
            if (users[0].images.size == 0) {
                users[0].images.add(
                    Image(
                        name = "user_image_${UUID.randomUUID()}",
                        fileRelativePath = Paths.get("user").resolve("${UUID.randomUUID()}.png").toString(),
                        user = users[0]
                    )
                )
                copyImageFile(users[0].images[0].fileRelativePath, jackieImage)
            }
            // Runs unconditionally, so the icon file is overwritten on each start.
            copyImageFile(users[0].iconRelativePath!!, circle1IconImage)

            val user3FsPath = Paths.get(fsRoot).resolve("user3").toAbsolutePath()
            Files.createDirectories(user3FsPath)
            users[2].iconRelativePath = Paths.get("user3").resolve("icon.png").toString()
            copyImageFile(users[2].iconRelativePath!!, circle2IconImage)

            val user5FsPath = Paths.get(fsRoot).resolve("user5").toAbsolutePath()
            Files.createDirectories(user5FsPath)
            if (users[4].images.size == 0) {
                users[4].images.add(
                    Image(
                        name = "user_4_image_${UUID.randomUUID()}",
                        fileRelativePath = Paths.get("user5").resolve("${UUID.randomUUID()}.png").toString(),
                        user = users[4]
                    )
                )
                copyImageFile(users[4].images[0].fileRelativePath, markusImage)
            }

            // Writes back all five users after the file copies and entity changes above.
            userRepository.saveAll(users)
        }
    }

    /**
     * Resolves the relative path under fsRoot and writes the resource's bytes, creating the file
     * or truncating an existing one. The parent directory must already exist, which is why each
     * user folder is created first.
     */
    private fun copyImageFile(fileRelativePath: String, image: File) {
        val path = Paths.get(fsRoot).resolve(fileRelativePath).toAbsolutePath()
        val bytes = image.readBytes()
        Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
    }

}
