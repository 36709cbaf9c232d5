/*
 * Models what a player tells its listeners as closed sealed sets, so a when over PlayerEvent or
 * BufferStatus needs no else branch. Failures can reach listeners as a PlayerException carried
 * inside an event.
 */
package fr.zalsaro.core.entities

import kotlin.time.Duration

enum class Status {
    Playing,
    Paused
}

sealed interface BufferStatus {
    data object None : BufferStatus
    data class Buffering(val progress: Float) : BufferStatus
}

sealed interface PlayerEvent {
    data class StatusChanged(val status: Status) : PlayerEvent
    data class BufferingChanged(val status: BufferStatus) : PlayerEvent
    data class PositionChanged(val position: Duration) : PlayerEvent
    data class DurationChanged(val duration: Duration) : PlayerEvent
    data class TracksChanged(val tracks: List<Track>) : PlayerEvent
    /**
     * EndReached is a plain class, so two instances are never equal; match it with is, not with
     * equality.
     */
    class EndReached : PlayerEvent
    data class ErrorOccurred(val exception: PlayerException) : PlayerEvent
}

sealed class PlayerException(message: String) : Exception(message) {
    /**
     * The player, or the handle under it, was already released.
     */
    object ResourcesReleased : PlayerException("Resources already released")
    data class LoadFailed(override val message: String) : PlayerException(message)
}
