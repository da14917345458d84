/*
 * Sets up Spring Security for a stateless API: users are loaded through UserDetailsServiceImpl and
 * their passwords are checked with BCrypt, while JwtAuthTokenFilter is added to the chain ahead of
 * the username/password filter. Sessions, basic auth, form login, the logout handler and CSRF are
 * all switched off, so that filter is the only authentication step configured here. Access rules
 * form a first-match list: a few public routes and static assets are open, /user and /image need
 * an authenticated caller, and everything else also needs one. Method-level checks through
 * pre/post annotations are enabled too.
 */
package ru.torbetec.editor.backend.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.security.web.authentication.HttpStatusEntryPoint
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import ru.torbetec.editor.backend.security.jwt.JwtAuthTokenFilter
import ru.torbetec.editor.backend.service.UserDetailsServiceImpl

/**
 * Spring calls the two configure overrides below when it builds the authentication manager and the
 * HTTP filter chain.
 */
@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
class WebSecurityConfig(
    var userDetailsService: UserDetailsServiceImpl
) : WebSecurityConfigurerAdapter() {

    /**
     * The same encoder is handed to the authentication manager, so stored password hashes must be
     * BCrypt hashes to match.
     */
    @Bean
    fun passwordEncoder(): BCryptPasswordEncoder = BCryptPasswordEncoder()

    @Bean
    fun authenticationJwtTokenFilter(): JwtAuthTokenFilter = JwtAuthTokenFilter()

    @Throws(Exception::class)
    override fun configure(authenticationManagerBuilder: AuthenticationManagerBuilder) {
        authenticationManagerBuilder
            .userDetailsService(userDetailsService)
            .passwordEncoder(passwordEncoder())
    }

    /**
     * WebSecurityConfigurerAdapter does not publish its manager as a bean on its own, so this
     * override exposes it for injection.
     */
    @Bean
    @Throws(Exception::class)
    override fun authenticationManagerBean(): AuthenticationManager = super.authenticationManagerBean()

    @Throws(Exception::class)
    override fun configure(http: HttpSecurity) {
        // Unauthenticated requests to protected routes get a bare 401 from HttpStatusEntryPoint.
        // Matchers are tried top down and the first match wins, so anyRequest must stay last, and
        // any new permitAll rule must come before a broader matcher that covers the same path.
        http
            .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            .and()
            .httpBasic().disable()
            .formLogin().disable()
            .logout().disable()
            .exceptionHandling().authenticationEntryPoint(HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED))
            .and()
            .csrf().disable()
            .authorizeRequests()
            // CORS preflights carry no cookie; they go on to the mappings of WebApplicationConfigurer
            .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
            .antMatchers(HttpMethod.POST, "/signup").permitAll()
            .antMatchers(HttpMethod.POST, "/login").permitAll()
            .antMatchers(HttpMethod.GET, "/logout").permitAll()
            .antMatchers(HttpMethod.POST, "/logout").permitAll()
            .antMatchers("/user/**").authenticated()
            .antMatchers("/image/**").authenticated()
            .antMatchers("/docs/**").permitAll()
            .antMatchers("/actuator/**").permitAll()
            .antMatchers("/h2-console/**").permitAll()
            .antMatchers("/").permitAll()
            .antMatchers("/index.html").permitAll()
            .antMatchers("/favicon.ico").permitAll()
            .antMatchers("/assets/**").permitAll()
            .anyRequest().authenticated()

        // Placing the filter before UsernamePasswordAuthenticationFilter makes it run early in the
        // chain, ahead of the authorization check on the rules above.
        http.addFilterBefore(
            authenticationJwtTokenFilter(),
            UsernamePasswordAuthenticationFilter::class.java
        )
    }
}
