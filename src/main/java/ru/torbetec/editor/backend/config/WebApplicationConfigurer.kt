/*
 * Registers a CORS policy that lets any origin use any method and header on every path, and lets
 * browsers cache preflight results for 3600 seconds, one hour.
 */
package ru.torbetec.editor.backend.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.servlet.config.annotation.CorsRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
class WebApplicationConfigurer: WebMvcConfigurer {

    @Bean
    fun corsFilter(): WebMvcConfigurer? {
        return object : WebMvcConfigurer {

            override fun addCorsMappings(registry: CorsRegistry) {
                registry
                    .addMapping("/**")
                    .allowedOrigins("*")
                    .allowedMethods("*")
                    .allowedHeaders("*")
                    .maxAge(3600)
            }

        }
    }

}
