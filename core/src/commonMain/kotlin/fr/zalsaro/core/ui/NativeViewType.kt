package fr.zalsaro.core.ui

/**
 * The kind of view a player draws into, chosen for each platform.
 */
data class NativeViewType(
    val android: Android,
    val ios: Ios,
    val desktop: Desktop,
) {
    enum class Android { Surface }
    enum class Ios { UIKit, Metal, GL }
    enum class Desktop { GL }
}
