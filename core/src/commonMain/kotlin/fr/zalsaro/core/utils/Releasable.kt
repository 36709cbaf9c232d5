/*
 * For objects whose resources release() frees; isReleased reports whether that has happened.
 */
package fr.zalsaro.core.utils

interface Releasable {
    val isReleased: Boolean
    fun release()
}
