/*
 * Boots the Spring application context with auto-configuration, component scanning and scheduled
 * task support turned on.
 */
package ru.torbetec.editor.backend

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@EnableScheduling
class BackendApplication

fun main(args: Array<String>) {
    runApplication<BackendApplication>(*args)
}
