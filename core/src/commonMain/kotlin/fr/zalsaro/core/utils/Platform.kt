/*
 * Names the platform the code runs on, and splits desktop by operating system.
 */
package fr.zalsaro.core.utils

sealed interface Platform {
    data object Android : Platform
    data object Ios : Platform
    enum class Desktop : Platform { Linux, MacOS, Windows }
}
