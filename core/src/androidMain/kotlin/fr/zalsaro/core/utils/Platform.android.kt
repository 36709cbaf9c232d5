/*
 * Reports Android as the current platform, with no runtime check.
 */
package fr.zalsaro.core.utils

fun getCurrentPlatform(): Platform = Platform.Android
