/*
 * Serves the HTTP endpoints for user accounts: signup, login, logout, profile read, edit and
 * delete, and profile icon storage, plus a scheduled job that expires inactive users. Form-encoded
 * overloads repack their parameters and delegate to the JSON handlers, so both formats share one
 * code path. Each per-user endpoint first calls checkIfAdminOrUserWithGivenId, which yields the
 * target User, then works on that entity and saves it back. Icon files live in a folder named
 * after the username under fsRoot, and every absolute path is built through resolveUnderRoot.
 * Login and the scheduled sweep use the same expiration period, and login resets a user's clock by
 * recording lastLoginAt.
 */
package ru.torbetec.editor.backend.controller

import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.security.Principal
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.authentication.AccountExpiredException
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile
import ru.torbetec.editor.backend.dto.request.EditUserRequest
import ru.torbetec.editor.backend.dto.request.LoginRequest
import ru.torbetec.editor.backend.dto.request.RegisterRequest
import ru.torbetec.editor.backend.dto.response.GeneralResponse
import ru.torbetec.editor.backend.dto.response.UserRecord
import ru.torbetec.editor.backend.entity.User
import ru.torbetec.editor.backend.exception.InvalidUsernameException
import ru.torbetec.editor.backend.exception.UserAlreadyExistsException
import ru.torbetec.editor.backend.repository.RoleRepository
import ru.torbetec.editor.backend.repository.UserRepository
import ru.torbetec.editor.backend.security.CookieUtil
import ru.torbetec.editor.backend.security.jwt.JwtProvider
import ru.torbetec.editor.backend.security.password.PasswordConstraintValidator
import ru.torbetec.editor.backend.service.ImageFileService

@RestController
class UserController(
  val authenticationManager: AuthenticationManager,
  val userRepository: UserRepository,
  val roleRepository: RoleRepository,
  val passwordEncoder: PasswordEncoder,
  val passwordValidator: PasswordConstraintValidator,
  val jwtProvider: JwtProvider,
  val cookieUtil: CookieUtil,
  val imageFileService: ImageFileService,
) {
  companion object {
    private val log = LoggerFactory.getLogger(UserController::class.java)
  }

  /**
   * Storage root for user folders. Every path helper reads it, so they can only run after
   * injection.
   */
  @Value("\${app.storage.image.fs.root}")
  lateinit var fsRoot: String

  /**
   * The period is in seconds. Both expiry checks multiply it by 1000 to compare with epoch
   * milliseconds, so 360 means 360000 ms.
   */
  @Value("\${app.security.user.expiration.period}")
  val userExpirationPeriodSeconds: Long = 360

  /**
   * Spring picks this overload or the JSON one by the request's Content-Type, because both map to
   * the same path.
   */
  @PostMapping(value = ["/signup"], consumes = [MediaType.APPLICATION_FORM_URLENCODED_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
  fun registerUser(
    @RequestParam("username") username: String,
    @RequestParam("first_name") firstName: String,
    @RequestParam("last_name") lastName: String,
    @RequestParam("about") about: String?,
    @RequestParam("password") password: String
  ): ResponseEntity<Any> {
    return registerUser(RegisterRequest(username, firstName, lastName, about, password))
  }

  @PostMapping(value = ["/signup"], consumes = [MediaType.APPLICATION_JSON_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
  fun registerUser(@RequestBody newUser: RegisterRequest): ResponseEntity<Any> {
    // The duplicate check runs before any validation, so a taken name is reported as a conflict
    // even when the password would also be rejected.
    val putativeCandidate = userRepository.findByUsername(newUser.username)
    if (putativeCandidate.isPresent) {
      throw UserAlreadyExistsException("User \"${newUser.username}\" already exists")
    }

    passwordValidator.isValid(newUser.password, newUser.username)
    // The check throws InvalidUsernameException before the save, so a name that cannot serve as a
    // folder never reaches the repository.
    isUsernameValid(newUser.username)

    // Only the encoder's output is stored as the password. The role set is a new mutable set
    // holding the role found under the name "USER".
    userRepository.save(
      User(
        username = newUser.username,
        firstName = newUser.firstName,
        lastName = newUser.lastName,
        about = newUser.about,
        password = passwordEncoder.encode(newUser.password),
        roles = mutableSetOf(roleRepository.findByName("USER"))
      )
    )
    return ResponseEntity(GeneralResponse("Created new user \"${newUser.username}\""), HttpStatus.CREATED)
  }

  @PostMapping(value = ["/login"], consumes = [MediaType.APPLICATION_FORM_URLENCODED_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
  fun loginUser(
    @RequestParam("username") username: String,
    @RequestParam("password") password: String
  ): ResponseEntity<Any> {
    return loginUser(LoginRequest(username, password))
  }

  @PostMapping(value = ["/login"], consumes = [MediaType.APPLICATION_JSON_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
  fun loginUser(@RequestBody loginRequest: LoginRequest): ResponseEntity<Any> {
    // The order matters here: existence, then expiry, then password. An expired account is
    // therefore refused and flagged before its password is ever checked.
    val putativeCandidate = userRepository.findByUsername(loginRequest.username)
    if (!putativeCandidate.isPresent) {
      throw UsernameNotFoundException("User \"${loginRequest.username}\" not found")
    }

    val user = putativeCandidate.get()

    // The flag is saved before throwing, so the expiry stays recorded even though the request
    // fails.
    if (isUserExpired(user)) {
      user.expired = true
      userRepository.save(user)
      throw AccountExpiredException("Account expired")
    }

    // AuthenticationManager throws on bad credentials, so the token, the lastLoginAt update and
    // the cookie below happen only after a successful check.
    val authentication = authenticationManager.authenticate(
      UsernamePasswordAuthenticationToken(loginRequest.username, loginRequest.password)
    )
    SecurityContextHolder.getContext().authentication = authentication
    val jwt = jwtProvider.generateJwtToken(user.username)

    // The new timestamp restarts the expiry clock that isUserExpired and the scheduled sweep
    // measure against.
    user.lastLoginAt = Instant.now().toEpochMilli()
    userRepository.save(user)

    val responseHeaders = HttpHeaders()
    // The JWT reaches the client only as a cookie in the response headers. The body carries the
    // UserRecord.
    cookieUtil.setAuthTokenCookie(responseHeaders, jwt)
    return ResponseEntity(UserRecord.Factory.fromUser(user), responseHeaders, HttpStatus.OK)
  }

  @RequestMapping(value = ["/logout"], method = [RequestMethod.GET, RequestMethod.POST])
  fun logoutUser(principal: Principal?): ResponseEntity<Any> {
    if (principal == null) {
      // Do nothing if user was not logged in
      return ResponseEntity(GeneralResponse("Was not logged-in"), HttpStatus.OK)
    }

    // These casts assume the principal is an Authentication whose principal is a UserDetails;
    // anything else throws ClassCastException.
    val authentication = principal as Authentication
    val principalUserDetails = authentication.principal as UserDetails
    val username = principalUserDetails.username

    if (!userRepository.existsByUsername(username)) {
      throw UsernameNotFoundException("User \"${principalUserDetails.username}\" not found")
    }

    // The context is cleared before the response is built, and the cookie-clearing header goes out
    // with the reply.
    SecurityContextHolder.getContext().authentication = null

    val responseHeaders = HttpHeaders()
    cookieUtil.clearAuthTokenCookie(responseHeaders)
    return ResponseEntity(GeneralResponse("Logged out"), responseHeaders, HttpStatus.OK)
  }

  @GetMapping("/user/current")
  @ResponseBody
  fun getCurrentUser(principal: Principal): UserRecord? {
    val authentication = principal as Authentication
    val principalUser = authentication.principal as UserDetails
    val username = principalUser.username

    // The user is reloaded from the repository rather than built from UserDetails, so the reply
    // reflects the stored fields.
    val user = userRepository.findByUsername(username).orElseThrow {
        UsernameNotFoundException("User \"${principalUser.username}\" not found")
    }
    return UserRecord.Factory.fromUser(user)
  }

  @GetMapping("/user/{id}")
  @ResponseBody
  fun getUser(@PathVariable("id") id: Long, principal: Principal): UserRecord? {
    val user = checkIfAdminOrUserWithGivenId(principal, id, "Can only edit other users as an admin")
    return UserRecord.Factory.fromUser(user)
  }

  @PutMapping("/user/{id}", consumes = [MediaType.APPLICATION_JSON_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
  fun editUser(
    @PathVariable("id") id: Long,
    @RequestBody editRequest: EditUserRequest,
    principal: Principal
  ): ResponseEntity<Any> {
    val user = checkIfAdminOrUserWithGivenId(principal, id, "Can only edit other users as an admin")

    // A null field keeps the old value, so this endpoint can overwrite a field but cannot clear it
    // to null. The username is never changed here, which keeps the user's folder and stored icon
    // path consistent.
    user.firstName = editRequest.firstName ?: user.firstName
    user.lastName = editRequest.lastName ?: user.lastName
    user.about = editRequest.about ?: user.about
    // A new password is stored only in encoded form, as in signup.
    user.password = if (editRequest.password != null) passwordEncoder.encode(editRequest.password) else user.password
    userRepository.save(user)

    return ResponseEntity(UserRecord.Factory.fromUser(user), HttpStatus.OK)
  }

  @DeleteMapping("/user/{id}")
  fun deleteUser(@PathVariable("id") id: Long, principal: Principal): ResponseEntity<Any> {
    val user = checkIfAdminOrUserWithGivenId(principal, id, "Can only remove other users as an admin")
    // The folder is removed before the row. If deleteFolder throws, the user record remains. The
    // `!!` relies on a loaded entity having an id.
    imageFileService.deleteFolder(getUserFolderPath(user))
    userRepository.deleteById(user.id!!)

    return ResponseEntity(GeneralResponse("User \"${user.username}\" successfully deleted"), HttpStatus.OK)
  }

  @PostMapping("/user/{id}/icon")
  fun uploadProfilePhoto(
    @PathVariable("id") id: Long,
    @RequestParam("image") multipartFile: MultipartFile,
    principal: Principal
  ): ResponseEntity<Any>? {
    val user = checkIfAdminOrUserWithGivenId(principal, id, "Can only upload icons for other users as an admin")
    // The stored value is relative, username plus file name. For user "alice" and a saved name
    // "icon.png" it is "alice/icon.png", and makeIconPath re-anchors it under fsRoot on each read.
    val fileName = imageFileService.saveImage(getUserFolderPath(user), multipartFile, "icon")
    user.iconRelativePath = makeIconRelativePath(fileName, user)
    userRepository.save(user)

    return ResponseEntity(GeneralResponse("Icon successfully uploaded"), HttpStatus.OK)
  }

  @GetMapping("/user/{id}/icon")
  fun getProfilePhoto(@PathVariable("id") id: Long, principal: Principal): ResponseEntity<Any>? {
    val user = checkIfAdminOrUserWithGivenId(principal, id, "Can only access other users' profile icons as an admin")

    // With no stored icon the reply is 404, and the file store is never touched.
    if (user.iconRelativePath == null) {
      return ResponseEntity.notFound().build()
    }

    // The `!!` throws NullPointerException if getImage returns null. Otherwise its pair is
    // destructured into the media type and the body resource.
    val (contentType, fsResource) = imageFileService.getImage(makeIconPath(user.iconRelativePath!!))!!

    return ResponseEntity.ok().contentType(contentType).body(fsResource)
  }

  @DeleteMapping("/user/{id}/icon")
  fun deleteProfilePhoto(@PathVariable("id") id: Long, principal: Principal): ResponseEntity<Any>? {
    val user = checkIfAdminOrUserWithGivenId(principal, id, "Can only access other users' profile icons as an admin")

    if (user.iconRelativePath == null) {
      return ResponseEntity.notFound().build()
    }
    // The file is deleted before the path is cleared and saved.
    imageFileService.deleteImage(makeIconPath(user.iconRelativePath!!))
    user.iconRelativePath = null
    userRepository.save(user)

    return ResponseEntity(GeneralResponse("Icon successfully deleted"), HttpStatus.OK)
  }

  @Scheduled(cron = "\${app.security.user.expiration.schedule}")
  fun scheduledUserExpiration() {
    try {
      // The cutoff is now minus the period in milliseconds. With now = 1_000_000_000 and a period
      // of 360, expireUsers receives 999_640_000. Any exception is logged and swallowed, so the
      // next scheduled run still happens.
      userRepository.expireUsers(Instant.now().toEpochMilli() - 1000 * userExpirationPeriodSeconds)
    } catch (e: Exception) {
      log.error("Failed to update Users' expiration status", e)
    }
  }

  // Expired when the last login (or, without one, the creation) is older than the expiration period
  private fun isUserExpired(user: User): Boolean {
    // Uses a strict less-than comparison. With a cutoff of 1000, lastLoginAt 999 is expired. A
    // null lastLoginAt with createdAt 1000 falls back to creation time and is not expired.
    val borderlineTimestamp = Instant.now().toEpochMilli() - 1000 * userExpirationPeriodSeconds
    return user.lastLoginAt?.let {
      it < borderlineTimestamp
    } ?: (user.createdAt < borderlineTimestamp)
  }

  private fun checkIfAdminOrUserWithGivenId(principal: Principal, id: Long, message: String): User {
    val authentication = principal as Authentication
    val principalUserDetails = authentication.principal as UserDetails
    val username = principalUserDetails.username

    val principalUser = userRepository.findByUsername(username).orElseThrow {
      UsernameNotFoundException("User \"${principalUserDetails.username}\" not found")
    }

    // A user always reaches their own record, whatever roles they hold.
    if (principalUser.id == id) {
      return principalUser
    }

    // Authorities come from the authenticated UserDetails, not from the stored user. The match is
    // on the exact string "ADMIN". Non-admins are refused before the target lookup, so they cannot
    // learn whether an id exists.
    val grantedAuthorities = principalUserDetails.authorities
    if (!grantedAuthorities.contains(SimpleGrantedAuthority("ADMIN"))) {
      throw AccessDeniedException(message)
    }

    // Only admins get here. A missing id yields UsernameNotFoundException rather than a 404
    // response.
    return userRepository.findById(id).orElseThrow {
      UsernameNotFoundException("User with ID=${id} not found")
    }
  }

  /**
   * Gives fsRoot/username as a string. resolveUnderRoot throws InvalidPathException if the name
   * escapes the root.
   */
  private fun getUserFolderPath(user: User): String {
    return resolveUnderRoot(user.username).toString()
  }

  private fun makeIconPath(iconRelativeFilePath: String): String {
    return resolveUnderRoot(iconRelativeFilePath).toString()
  }

  /**
   * Both sides are made absolute and normalized before comparing, but the un-normalized resolved
   * path is returned. Path.startsWith compares whole name elements, so with fsRoot "/data",
   * "/data2/x" fails. "../x" normalizes to "/x" and fails, and "." equals the root and is
   * rejected.
   */
  private fun resolveUnderRoot(relativePath: String): Path {
    val base = Paths.get(fsRoot)
    val resolved = base.resolve(relativePath)
    val normalizedRoot = base.toAbsolutePath().normalize()
    val normalizedResolved = resolved.toAbsolutePath().normalize()
    if (normalizedResolved == normalizedRoot || !normalizedResolved.startsWith(normalizedRoot)) {
      throw InvalidPathException(relativePath, "Path is outside of the storage root")
    }
    return resolved
  }

  private fun makeIconRelativePath(fileName: String, user: User): String {
    // The path is not checked against the root here. That check happens when makeIconPath resolves
    // it.
    return Paths.get(user.username).resolve(fileName).toString()
  }

  /**
   * The username becomes a folder name under fsRoot, so a name that is not a valid path, that
   * climbs out of the root, that normalizes to the root (such as ".") or that is not one folder
   * name (such as "a/b", which would nest in user "a"'s folder) is rejected.
   * InvalidPathException from any of these is turned into InvalidUsernameException.
   */
  private fun isUsernameValid(username: String) {
    try {
      // Throws InvalidPathException for characters the platform's path syntax rejects.
      Paths.get(username)
      // The resolved path is not normalized, so "x/../y" yields the file name "y" and is rejected,
      // and "bob/" yields "bob" and is rejected too, while "alice" passes unchanged.
      if (resolveUnderRoot(username).fileName.toString() != username) {
        throw InvalidPathException(username, "Not a single folder name")
      }
    } catch (e: InvalidPathException) {
      throw InvalidUsernameException("Invalid username \"$username\"")
    }
  }
}
