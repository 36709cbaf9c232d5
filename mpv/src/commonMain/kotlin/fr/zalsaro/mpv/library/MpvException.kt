/*
 * Failures carry either a known mpv error reason or any underlying Throwable.
 */
package fr.zalsaro.mpv.library

import fr.zalsaro.mpv.Mpv

sealed class MpvException : Exception() {
  data class Error(val reason: Mpv.Error) : MpvException()
  data class Unknown(override val cause: Throwable) : MpvException()
}
