package fr.zalsaro.mpv.library

/**
 * Desktop needs none of Android's defaults: the Builder adds its own desktop options.
 */
object MpvDefaults {
    val options get() = mapOf<String, String>()
    val properties get() = mapOf<String, String>()
}
