/*
 * Describes the tracks a player lists, with one data class each for video, audio and text over the
 * shared Track fields. TrackId is left opaque, so each backend keeps its own identifier behind it,
 * and a track is selected by handing it back to the player.
 */
package fr.zalsaro.core.entities

/**
 * Identifies a track for the backend that listed it.
 */
interface TrackId

/**
 * Sealed, so code matching on a Track, as selectTrack does, covers video, audio and text without
 * an else branch.
 */
sealed interface Track {
    val id: TrackId
    val isCurrent: Boolean
    val isDefault: Boolean
    val bitrate: Int
    val codecTag: String
    val extra: Map<String, String>
}

data class VideoTrack(
    override val id: TrackId,
    override val isCurrent: Boolean,
    override val isDefault: Boolean,
    override val bitrate: Int,
    val width: Int,
    val height: Int,
    val frameRate: Float,
    val pixelFormat: String,
    val pixelAspectRatio: Float,
    override val codecTag: String,
    override val extra: Map<String, String>,
    val videoFormat: VideoFormat,
) : Track

data class AudioTrack(
    override val id: TrackId,
    override val isCurrent: Boolean,
    override val isDefault: Boolean,
    override val bitrate: Int,
    val label: String,
    val language: String?,
    val channelCount: Int,
    val sampleFormat: String,
    override val codecTag: String,
    override val extra: Map<String, String>,
) : Track

data class TextTrack(
    override val id: TrackId,
    override val isCurrent: Boolean,
    override val isDefault: Boolean,
    override val codecTag: String,
    val mimeType: String,
    override val bitrate: Int,
    val label: String,
    val language: String?,
    val isForced: Boolean,
    override val extra: Map<String, String>,
) : Track

/**
 * Tells standard range apart from Dolby Vision, whose profile number is kept as given.
 */
sealed interface VideoFormat {
    data object Sdr : VideoFormat
    data class DolbyVision(val profile: Int) : VideoFormat
}
