/*
 * Translates between libmpv's data and the player's core model. Typed accessors unwrap property
 * values, and coreValue turns property-change and end-file events into PlayerEvents. A
 * "track-list" property's JSON string goes through coreTracks to parseTracks, which builds video,
 * audio and text tracks. The remaining functions map libmpv's native integer codes to Mpv enums,
 * falling back on unknown codes, and map Format and LogLevel back to the integer or string form
 * libmpv expects.
 */
package fr.zalsaro.mpv.utils

import fr.zalsaro.core.entities.AudioTrack
import fr.zalsaro.core.entities.BufferStatus
import fr.zalsaro.core.entities.PlayerEvent
import fr.zalsaro.core.entities.PlayerException
import fr.zalsaro.core.entities.Status
import fr.zalsaro.core.entities.TextTrack
import fr.zalsaro.core.entities.Track
import fr.zalsaro.core.entities.VideoFormat
import fr.zalsaro.core.entities.VideoTrack
import fr.zalsaro.mpv.Mpv
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Each accessor returns null when the property holds a different variant, so a type mismatch reads
 * as an absent value instead of throwing.
 */
internal val Mpv.Property.doubleOrNull get() = (this as? Mpv.Property.Double)?.value
internal val Mpv.Property.booleanOrNull get() = (this as? Mpv.Property.Flag)?.value
internal val Mpv.Property.stringOrNull get() = (this as? Mpv.Property.String)?.value
/**
 * Only an explicit Flag(false) on "pause" yields Playing; Flag(true) or a non-Flag value yields
 * Paused. Buffering is always reported with 0f progress because no fill level is read here. A
 * "time-pos/full" or "duration/full" value that is not a Double gives null rather than an event,
 * as does any unmatched property name.
 */
internal inline val Mpv.Event.coreValue: PlayerEvent?
    get() = when (this) {
        is Mpv.Event.PropertyChange -> when (propertyName) {
            "pause" -> PlayerEvent.StatusChanged(
                if (value.booleanOrNull == false) Status.Playing else Status.Paused
            )
            "paused-for-cache" -> PlayerEvent.BufferingChanged(
                if (value.booleanOrNull == true) BufferStatus.Buffering(0f) else BufferStatus.None
            )
            "time-pos/full" -> value.doubleOrNull?.seconds?.let(PlayerEvent::PositionChanged)
            "duration/full" -> value.doubleOrNull?.seconds?.let(PlayerEvent::DurationChanged)
            "track-list" -> PlayerEvent.TracksChanged(coreTracks)
            else -> null
        }
        is Mpv.Event.EndFile -> when (reason) {
            // Stop, Quit and Redirect fall through to null, so only a natural end or a failure
            // reaches the core layer; a failure carries the enum name of the event's error.
            Mpv.EndFileReason.EndOfFile -> PlayerEvent.EndReached()
            Mpv.EndFileReason.Error -> PlayerEvent.ErrorOccurred(PlayerException.LoadFailed(error.name))
            else -> null
        }
        else -> null
    }
/**
 * Json.decodeFromString throws if the string is not valid JSON or not an array, and that exception
 * is not caught here.
 */
fun parseTracks(string: String): List<Track> {
    val parsedTracks = mutableListOf<Track>()
    val trackObjects = Json.decodeFromString<JsonArray>(string)

    // Elements that are not objects, or whose type is not "video", "audio" or "sub", are skipped
    // silently.
    trackObjects.forEach { element ->
        if (element is JsonObject) {
            // Both type and id are required, or the element is dropped. A numeric id is taken as
            // its text, so {"type":"audio","id":2} becomes MpvTrackId("2"), labelled "Track 2",
            // with bitrate -1.
            val type = element.getAsPrimitiveOrNull("type").contentOrNull ?: return@forEach
            val id = element.getAsPrimitiveOrNull("id").contentOrNull ?: return@forEach
            // The booleanOrNull and contentOrNull calls return null on the JsonNull from
            // getAsPrimitiveOrNull, so a missing key falls back to the default after the elvis.
            val selected = element.getAsPrimitiveOrNull("selected").booleanOrNull ?: false
            val codec = element.getAsPrimitiveOrNull("codec").contentOrNull ?: "unknown"
            val default = element.getAsPrimitiveOrNull("default").booleanOrNull ?: false
            when (type) {
                "video" -> {
                    // The values -1 and "unknown" mark fields that are not read from mpv's track
                    // data.
                    val videoTrack = VideoTrack(
                        id = MpvTrackId(id),
                        isCurrent = selected,
                        isDefault = default,
                        bitrate = -1,
                        width = element.getAsPrimitiveOrNull("demux-w").intOrNull ?: -1,
                        height = element.getAsPrimitiveOrNull("demux-h").intOrNull ?: -1,
                        frameRate = element.getAsPrimitiveOrNull("demux-fps").floatOrNull ?: -1f,
                        pixelFormat = "unknown",
                        pixelAspectRatio = element.getAsPrimitiveOrNull("demux-par").floatOrNull ?: -1f,
                        codecTag = codec,
                        extra = emptyMap(),
                        // Dolby Vision only when both profile and level are reported
                        videoFormat = run {
                            // The level only gates the choice; only the profile is stored in the
                            // format.
                            val dvProfile = element.getAsPrimitiveOrNull("dolby-vision-profile").intOrNull
                            val dvLevel = element.getAsPrimitiveOrNull("dolby-vision-level").intOrNull
                            if (dvProfile != null && dvLevel != null) VideoFormat.DolbyVision(dvProfile) else VideoFormat.Sdr
                        }
                    )
                    parsedTracks.add(videoTrack)
                }
                "audio" -> {
                    // A missing title falls back to "Track <id>", and a missing language stays
                    // null.
                    val audioTrack = AudioTrack(
                        id = MpvTrackId(id),
                        isCurrent = selected,
                        isDefault = default,
                        bitrate = element.getAsPrimitiveOrNull("demux-bitrate").intOrNull ?: -1,
                        label = element.getAsPrimitiveOrNull("title").contentOrNull ?: "Track $id",
                        language = element.getAsPrimitiveOrNull("lang").contentOrNull,
                        channelCount = element.getAsPrimitiveOrNull("demux-channel-count").intOrNull ?: -1,
                        sampleFormat = "unknown",
                        codecTag = codec,
                        extra = emptyMap()
                    )
                    parsedTracks.add(audioTrack)
                }
                "sub" -> {
                    // A "forced" flag that is absent or not a boolean is treated as false.
                    val textTrack = TextTrack(
                        id = MpvTrackId(id),
                        isCurrent = selected,
                        isDefault = default,
                        codecTag = codec,
                        mimeType = "unknown",
                        bitrate = -1,
                        label = element.getAsPrimitiveOrNull("title").contentOrNull ?: "Track $id",
                        language = element.getAsPrimitiveOrNull("lang").contentOrNull,
                        isForced = element.getAsPrimitiveOrNull("forced").booleanOrNull ?: false,
                        extra = emptyMap()
                    )
                    parsedTracks.add(textTrack)
                }

            }
        }
    }
    // Tracks keep the order of the JSON array, with the skipped elements removed.
    return parsedTracks
}
/**
 * The list is empty unless the property is "track-list" and its value is a String; parse
 * exceptions from parseTracks propagate to the caller.
 */
internal val Mpv.Event.PropertyChange.coreTracks : List<Track>
    get() = buildList {
        if (propertyName == "track-list") {
            value.stringOrNull?.let {
                addAll(parseTracks(it))
            }
        }
    }

/**
 * Returns JsonNull instead of null, so callers can chain the *OrNull extensions without null
 * checks; arrays and nested objects under the key are also treated as absent.
 */
private fun Map<String, JsonElement>.getAsPrimitiveOrNull(key: String): JsonPrimitive = this[key] as? JsonPrimitive ?: JsonNull

// Conversions from libmpv's native integer values
internal fun Mpv.EndFileReason(cValue: Int): Mpv.EndFileReason = when (cValue) {
    // Any code not listed, including 1, maps to EndOfFile, which coreValue then reports as
    // EndReached.
    0 -> Mpv.EndFileReason.EndOfFile
    2 -> Mpv.EndFileReason.Stop
    3 -> Mpv.EndFileReason.Quit
    4 -> Mpv.EndFileReason.Error
    5 -> Mpv.EndFileReason.Redirect
    else -> Mpv.EndFileReason.EndOfFile
}
/**
 * Codes are negative error values with 0 as success; anything outside -20..0 collapses to Generic.
 */
internal fun Mpv.Error(cValue: Int): Mpv.Error = when (cValue) {
    -20 -> Mpv.Error.Generic
    -19 -> Mpv.Error.NotImplemented
    -18 -> Mpv.Error.Unsupported
    -17 -> Mpv.Error.UnknownFormat
    -16 -> Mpv.Error.NothingToPlay
    -15 -> Mpv.Error.VoInitFailed
    -14 -> Mpv.Error.AoInitFailed
    -13 -> Mpv.Error.LoadingFailed
    -12 -> Mpv.Error.Command
    -11 -> Mpv.Error.PropertyError
    -10 -> Mpv.Error.PropertyUnavailable
    -9 -> Mpv.Error.PropertyFormat
    -8 -> Mpv.Error.PropertyNotFound
    -7 -> Mpv.Error.OptionError
    -6 -> Mpv.Error.OptionFormat
    -5 -> Mpv.Error.OptionNotFound
    -4 -> Mpv.Error.InvalidParameter
    -3 -> Mpv.Error.Uninitialized
    -2 -> Mpv.Error.NoMem
    -1 -> Mpv.Error.EventQueueFull
    0 -> Mpv.Error.Success
    else -> Mpv.Error.Generic
}
/**
 * Ids that are not listed map to None, the same as id 0, so they cannot be told apart afterwards.
 */
internal fun Mpv.EventId(cValue: Int): Mpv.EventId = when (cValue) {
    0 -> Mpv.EventId.None
    1 -> Mpv.EventId.Shutdown
    2 -> Mpv.EventId.LogMessage
    3 -> Mpv.EventId.GetPropertyReply
    4 -> Mpv.EventId.SetPropertyReply
    5 -> Mpv.EventId.CommandReply
    6 -> Mpv.EventId.StartFile
    7 -> Mpv.EventId.EndFile
    8 -> Mpv.EventId.FileLoaded
    11 -> Mpv.EventId.Idle
    14 -> Mpv.EventId.Tick
    16 -> Mpv.EventId.ClientMessage
    17 -> Mpv.EventId.VideoReconfig
    18 -> Mpv.EventId.AudioReconfig
    20 -> Mpv.EventId.Seek
    21 -> Mpv.EventId.PlaybackRestart
    22 -> Mpv.EventId.PropertyChange
    24 -> Mpv.EventId.QueueOverflow
    25 -> Mpv.EventId.Hook
    else -> Mpv.EventId.None
}
/**
 * Levels step in tens; any other value maps to None.
 */
internal fun Mpv.LogLevel(cValue: Int): Mpv.LogLevel = when (cValue) {
    0 -> Mpv.LogLevel.None
    10 -> Mpv.LogLevel.Fatal
    20 -> Mpv.LogLevel.Error
    30 -> Mpv.LogLevel.Warn
    40 -> Mpv.LogLevel.Info
    50 -> Mpv.LogLevel.V
    60 -> Mpv.LogLevel.Debug
    70 -> Mpv.LogLevel.Trace
    else -> Mpv.LogLevel.None
}
/**
 * Unknown codes map to None; cValue below is the exact inverse for the listed codes, so a Format
 * survives a round trip.
 */
internal fun Mpv.Format(cValue: Int): Mpv.Format = when (cValue) {
    0 -> Mpv.Format.None
    1 -> Mpv.Format.String
    2 -> Mpv.Format.OsdString
    3 -> Mpv.Format.Flag
    4 -> Mpv.Format.Int64
    5 -> Mpv.Format.Double
    6 -> Mpv.Format.Node
    7 -> Mpv.Format.NodeArray
    8 -> Mpv.Format.NodeMap
    9 -> Mpv.Format.ByteArray
    else -> Mpv.Format.None
}

/**
 * The when is exhaustive over Format, so adding a Format variant requires a code here.
 */
internal val Mpv.Format.cValue
    get() = when (this) {
        Mpv.Format.None -> 0
        Mpv.Format.String -> 1
        Mpv.Format.OsdString -> 2
        Mpv.Format.Flag -> 3
        Mpv.Format.Int64 -> 4
        Mpv.Format.Double -> 5
        Mpv.Format.Node -> 6
        Mpv.Format.NodeArray -> 7
        Mpv.Format.NodeMap -> 8
        Mpv.Format.ByteArray -> 9
    }

/**
 * These are the level names libmpv accepts as strings; None maps to "no", which disables log
 * output.
 */
internal val Mpv.LogLevel.cName
    get() = when (this) {
        Mpv.LogLevel.None -> "no"
        Mpv.LogLevel.Fatal -> "fatal"
        Mpv.LogLevel.Error -> "error"
        Mpv.LogLevel.Warn -> "warn"
        Mpv.LogLevel.Info -> "info"
        Mpv.LogLevel.V -> "v"
        Mpv.LogLevel.Debug -> "debug"
        Mpv.LogLevel.Trace -> "trace"
    }
