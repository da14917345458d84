/*
 * Checks a candidate password against a rule set built once at startup from configurable limits.
 * When any rule fails, it throws with the combined failure messages. Spring injects the limits
 * first, then init builds a Passay PasswordValidator from them, which isValid reuses for every
 * call. Upper- and lower-case requirements each group an English and a modern Cyrillic letter
 * rule. Digits and special characters are counted only from the English sets.
 */
package ru.torbetec.editor.backend.security.password

import javax.annotation.PostConstruct
import org.passay.CharacterCharacteristicsRule
import org.passay.CharacterRule
import org.passay.CyrillicModernCharacterData
import org.passay.EnglishCharacterData
import org.passay.LengthRule
import org.passay.PasswordData
import org.passay.PasswordValidator
import org.passay.Rule
import org.passay.UsernameRule
import org.passay.WhitespaceRule
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import ru.torbetec.editor.backend.exception.PasswordConstraintException

@Service
class PasswordConstraintValidator {
    /**
     * Each limit falls back to the default after the colon when the property is missing; injection
     * overwrites the Kotlin initializer.
     */
    @Value("\${app.security.password.length.min:8}")
    private val passwordLengthMin: Int = 8

    @Value("\${app.security.password.length.max:42}")
    private val passwordLengthMax: Int = 42

    @Value("\${app.security.password.upper.min:1}")
    private var upperCaseCharactersMin: Int = 1

    @Value("\${app.security.password.lower.min:1}")
    private val lowerCaseCharactersMin: Int = 1

    @Value("\${app.security.password.digit.min:1}")
    private val digitCharactersMin: Int = 1

    @Value("\${app.security.password.special.min:1}")
    private val specialCharactersMin: Int = 1

    @Value("\${app.security.password.alphabetical.sequence.max:5}")
    private val alphabeticalSequenceMax: Int = 5

    @Value("\${app.security.password.numerical.sequence.max:5}")
    private val numericalSequenceMax: Int = 5

    @Value("\${app.security.password.qwerty.sequence.max:5}")
    private val qwertySequenceMax: Int = 5

    /**
     * Assigned only in init, so a call to isValid before initialization throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var validator : PasswordValidator

    @PostConstruct
    fun init() {
        // Every limit, for example a minimum length of 8, is fixed into these rules at this point.
        // Changing a property later has no effect until the bean is created again.
        val rules = arrayOf<Rule>(
            // Length of password between min and max
            LengthRule(passwordLengthMin, passwordLengthMax),

            // At least specified number of upper-case letters
            CharacterCharacteristicsRule(
                CharacterRule(EnglishCharacterData.UpperCase, upperCaseCharactersMin),
                CharacterRule(CyrillicModernCharacterData.UpperCase, upperCaseCharactersMin)
            ),

            // At least specified number of lower-case letters
            CharacterCharacteristicsRule(
                CharacterRule(EnglishCharacterData.LowerCase, lowerCaseCharactersMin),
                CharacterRule(CyrillicModernCharacterData.LowerCase, lowerCaseCharactersMin)
            ),

            // At least specified number of digit characters
            CharacterRule(EnglishCharacterData.Digit, digitCharactersMin),

            // At least specified number of special characters
            CharacterRule(EnglishCharacterData.Special, specialCharactersMin),

            // Can NOT contain user name
            UsernameRule(),

            //Can NOT contain any whitespace character
            WhitespaceRule()
        )

        // Built once, after the settings above are injected, and reused for every password checked.
        validator = PasswordValidator(*rules)
    }

    /**
     * Returns normally when the password passes and throws PasswordConstraintException otherwise.
     * The username goes into PasswordData so that UsernameRule can reject a password containing
     * it.
     */
    fun isValid(password: String?, username: String) {
        val result = validator.validate(PasswordData(username, password))

        if (!result.isValid) {
            // Resolves a readable message for each failed rule detail. These messages are joined
            // with single spaces to form the exception text.
            val messages = validator.getMessages(result)
            throw PasswordConstraintException(messages.joinToString(" "))
        }
    }
}
