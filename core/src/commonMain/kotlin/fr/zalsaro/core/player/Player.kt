/*
 * Defines the backend-neutral player contract. A Library hands out a Configuration.Builder whose
 * defaults callers may change before build(), then creates a player from the result. Listeners
 * receive PlayerEvents, a native view can be attached or removed, and release() from Releasable
 * ends the player.
 */
package fr.zalsaro.core.player

import androidx.compose.ui.graphics.Color
import fr.zalsaro.core.entities.PlayerEvent
import fr.zalsaro.core.entities.SubtitleStyle
import fr.zalsaro.core.entities.Track
import fr.zalsaro.core.ui.NativeView
import fr.zalsaro.core.ui.NativeViewType
import fr.zalsaro.core.utils.Releasable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

interface Player : Releasable {
    interface Configuration {
        /**
         * How long one wait for the backend's next event may block.
         */
        val pollRate: Duration
        val forwardIncrement: Duration
        val rewindDecrement: Duration
        val subtitleStyle: SubtitleStyle
        val viewType: NativeViewType

        abstract class Builder<C : Configuration> {
            /**
             * These defaults hold unless changed before build(): 100 ms waits, 10 s jumps each
             * way, white text on black at scale 1.
             */
            var pollRate: Duration = 100.milliseconds
            var forwardIncrement: Duration = 10.seconds
            var rewindDecrement: Duration = 10.seconds
            var subtitleStyle = SubtitleStyle(color = Color.White, backgroundColor = Color.Black, scale = 1f)
            /**
             * Each concrete builder must supply its own default view type.
             */
            abstract var viewType: NativeViewType

            abstract fun build(): C
        }
    }

    fun interface Listener {
        fun onEvent(event: PlayerEvent)
    }

    /**
     * Called from the player's event thread, in list order.
     */
    val listeners: MutableList<Listener>

    var view: NativeView?

    fun load(uri: String)
    fun play()
    fun pause()
    fun seekTo(position: Duration)
    /**
     * These jump by forwardIncrement and rewindDecrement; with the builder defaults, that is 10
     * seconds.
     */
    fun seekForward()
    fun seekBackward()
    fun selectTrack(track: Track)
}
