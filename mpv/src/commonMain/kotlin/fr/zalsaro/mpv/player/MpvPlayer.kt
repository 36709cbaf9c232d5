package fr.zalsaro.mpv.player

import fr.zalsaro.core.entities.AudioTrack
import fr.zalsaro.core.entities.PlayerException
import fr.zalsaro.core.entities.TextTrack
import fr.zalsaro.core.entities.Track
import fr.zalsaro.core.entities.VideoTrack
import fr.zalsaro.core.player.Player
import fr.zalsaro.core.ui.NativeView
import fr.zalsaro.mpv.Mpv
import fr.zalsaro.mpv.library.LibMpv
import fr.zalsaro.mpv.library.MpvException
import fr.zalsaro.mpv.library.MpvHandle
import fr.zalsaro.mpv.utils.MpvTrackId
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * A player on one mpv handle: the handle is set up from [config] here, and its events are
 * delivered from the notifier's own thread until release.
 */
class MpvPlayer(val config: LibMpv.Config) : Player {
    fun interface NativeListener {
        fun onEvent(event: Mpv.Event)
    }

    internal val handle = MpvHandle(config)

    override val listeners: MutableList<Player.Listener> = CopyOnWriteArrayList()
    val nativeListeners: MutableList<NativeListener> = CopyOnWriteArrayList()

    private val notifier: MpvPlayerEventNotifier

    init {
        // An option this libmpv doesn't know (or refuses) is skipped, so one build serves several versions.
        config.options.forEach { (key, value) -> handle.setOption(key, value) }
        handle.setLogLevel(config.logLevel)
        handle.initialize().orThrow()
        config.properties.forEach { (key, value) -> handle.setProperty(key, value).orThrow() }
        // The names that coreValue turns into player events.
        handle.observeProperty("pause", Mpv.Format.Flag).orThrow()
        handle.observeProperty("paused-for-cache", Mpv.Format.Flag).orThrow()
        handle.observeProperty("time-pos/full", Mpv.Format.Double).orThrow()
        handle.observeProperty("duration/full", Mpv.Format.Double).orThrow()
        handle.observeProperty("track-list", Mpv.Format.String).orThrow()
        notifier = MpvPlayerEventNotifier(this)
    }

    override val isReleased: Boolean
        get() = handle.isReleased

    override var view: NativeView?
        get() = handle.view
        set(value) {
            handle.view = value
        }

    override fun load(uri: String) = handle.command("loadfile", uri).orThrow()

    override fun play() = handle.setProperty("pause", false).orThrow()

    override fun pause() = handle.setProperty("pause", true).orThrow()

    override fun seekTo(position: Duration) =
        handle.command("seek", position.toDouble(DurationUnit.SECONDS).toString(), config.seekFlags).orThrow()

    override fun seekForward() =
        handle.command("seek", config.forwardIncrement.toDouble(DurationUnit.SECONDS).toString(), "relative").orThrow()

    override fun seekBackward() =
        handle.command("seek", (-config.rewindDecrement.toDouble(DurationUnit.SECONDS)).toString(), "relative").orThrow()

    override fun selectTrack(track: Track) {
        val property = when (track) {
            is VideoTrack -> "vid"
            is AudioTrack -> "aid"
            is TextTrack -> "sid"
        }
        handle.setProperty(property, (track.id as MpvTrackId).id).orThrow()
    }

    /**
     * Stops the event thread before the handle goes, so that no call reaches a destroyed handle.
     */
    override fun release() {
        if (isReleased) throw PlayerException.ResourcesReleased
        notifier.stop()
        handle.release()
    }

    private fun Mpv.Error.orThrow() {
        if (this != Mpv.Error.Success) throw MpvException.Error(this)
    }
}
