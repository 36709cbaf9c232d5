/*
 * Provides default mpv options and an empty property map, built anew on each access. Both demuxer
 * caches get 24 × 1024 × 1024 = 25165824 bytes.
 */
package fr.zalsaro.mpv.library

object MpvDefaults {
  val options get() = mapOf(
    "vo" to "gpu-next",
    "hwdec" to "mediacodec",
    "ao" to "audiotrack,opensles",
    "gpu-context" to "android",
    "gpu-api" to "auto",
    "demuxer-max-bytes" to DemuxerMaxBytes.toString(),
    "demuxer-max-back-bytes" to DemuxerMaxBytes.toString(),
  )
  val properties get() = mapOf<String, String>()
}

// 24 MiB
val MpvDefaults.DemuxerMaxBytes: Int get() = 24 * 1024 * 1024
