/*
 * Each instance loads the mpv-jni native library when constructed.
 */
package fr.zalsaro.mpv.library

class MpvBindings {
  init {
    System.loadLibrary("mpv-jni")
  }
}
