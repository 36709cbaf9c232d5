/*
 * Drives MpvPlayer end to end on generated lavfi media, covering builder defaults, play, pause,
 * seek and end, load errors, native log events, double release and track JSON parsing. newPlayer
 * records every player so that the @After hook releases any still alive. Player events flow from a
 * listener into a Recorder, whose mark and await pair limits each check to events after a given
 * step and waits up to 10 s.
 */
package fr.zalsaro.mpv

import fr.zalsaro.core.entities.AudioTrack
import fr.zalsaro.core.entities.PlayerEvent
import fr.zalsaro.core.entities.PlayerException
import fr.zalsaro.core.entities.Status
import fr.zalsaro.core.entities.VideoFormat
import fr.zalsaro.core.entities.VideoTrack
import fr.zalsaro.core.player.Player
import fr.zalsaro.mpv.library.LibMpv
import fr.zalsaro.mpv.player.MpvPlayer
import fr.zalsaro.mpv.utils.parseTracks
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Runs under Xvfb: a desktop player builds a GLJPanel. Media comes from lavfi, with no window or sound. */
class MpvPlayerTest {
    /**
     * Two seconds of test-pattern video at 10 fps plus two seconds of sine audio, so the media has
     * one video and one audio track and ends after about 2 s.
     */
    private val media = "av://lavfi:testsrc=d=2:r=10[out0];sine=d=2[out1]"
    private val players = mutableListOf<MpvPlayer>()

    private fun newPlayer(configure: LibMpv.Builder.() -> Unit = {}): MpvPlayer {
        val builder = LibMpv.newConfigurationBuilder()
        // Null outputs are set before configure runs, so a test's block can still override them.
        builder.options["vo"] = "null"
        builder.options["ao"] = "null"
        builder.configure()
        return LibMpv.newPlayer(builder.build()).also { players += it }
    }

    /**
     * Players the test already released are skipped, because a second release throws.
     */
    @After
    fun releasePlayers() = players.filterNot { it.isReleased }.forEach { it.release() }

    /** Keeps every event; [await] looks at those since the last [mark], in any order. */
    private class Recorder<T> {
        private val queue = LinkedBlockingQueue<T>()
        private val seen = mutableListOf<T>()
        /**
         * Index into seen where the current window starts.
         */
        private var from = 0

        fun add(event: T) = queue.add(event)

        fun mark() {
            // Pending events are drained first, so anything that arrived before the mark is
            // excluded from the next await.
            queue.drainTo(seen)
            from = seen.size
        }

        /**
         * Searches seen from the mark each round, then polls for 100 ms. An event already seen
         * matches at once, and a match is not consumed, so a later await without a mark can return
         * the same event.
         */
        fun await(what: String, predicate: (T) -> Boolean): T {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            while (System.nanoTime() < deadline) {
                seen.drop(from).firstOrNull(predicate)?.let { return it }
                queue.poll(100, TimeUnit.MILLISECONDS)?.let { seen += it }
            }
            // fail throws; error only satisfies the return type.
            fail("no $what within 10 s")
            error("unreachable")
        }
    }

    /**
     * Each call adds another listener.
     */
    private fun MpvPlayer.events() = Recorder<PlayerEvent>().also { recorder -> listeners += Player.Listener { recorder.add(it) } }

    @Test
    fun builderPutsSubtitleStyleAndDesktopOptionsAndCallerOptionsWin() {
        val builder = LibMpv.newConfigurationBuilder()
        // This caller value must survive build, while the subtitle and desktop options are still
        // added.
        builder.options["hwdec"] = "no"
        val options = builder.build().options
        assertEquals("1.0/1.0/1.0/1.0", options["sub-color"])
        assertEquals("0.0/0.0/0.0/1.0", options["sub-back-color"])
        assertEquals("libmpv", options["vo"])
        assertEquals("opengl", options["gpu-api"])
        assertEquals("no", options["hwdec"])
    }

    @Test
    fun playsPausesSeeksAndEnds() {
        val player = newPlayer()
        val events = player.events()
        player.load(media)
        // More than 1 s, because the media lasts 2 s.
        events.await("duration") { it is PlayerEvent.DurationChanged && it.duration > 1.seconds }
        val tracks = events.await("tracks") { it is PlayerEvent.TracksChanged && it.tracks.isNotEmpty() }
            as PlayerEvent.TracksChanged
        assertTrue(tracks.tracks.any { it is VideoTrack } && tracks.tracks.any { it is AudioTrack })
        events.await("position") { it is PlayerEvent.PositionChanged }

        events.mark()
        player.pause()
        events.await("pause") { it == PlayerEvent.StatusChanged(Status.Paused) }
        assertTrue(player.handle.getPropertyBoolean("pause"))
        events.mark()
        player.seekTo(1.5.seconds)
        // At 10 fps frames are 0.1 s apart, so 1.4 s tolerates a seek that lands one frame before
        // 1.5 s.
        events.await("seek") { it is PlayerEvent.PositionChanged && it.position >= 1.4.seconds }
        events.mark()
        player.play()
        events.await("play") { it == PlayerEvent.StatusChanged(Status.Playing) }
        assertFalse(player.handle.getPropertyBoolean("pause"))
        // Not marked, so the window still starts at the play step.
        events.await("end") { it is PlayerEvent.EndReached }
    }

    @Test
    fun missingFileGivesLoadFailed() {
        val player = newPlayer()
        val events = player.events()
        player.load("/nonexistent/missing.mkv")
        // Matches by equality, including the exact message.
        events.await("error") { it == PlayerEvent.ErrorOccurred(PlayerException.LoadFailed("LoadingFailed")) }
    }

    @Test
    fun logLevelSendsLogEventsToNativeListeners() {
        val player = newPlayer { logLevel = Mpv.LogLevel.V }
        val events = Recorder<Mpv.Event>()
        player.nativeListeners += MpvPlayer.NativeListener { events.add(it) }
        player.load(media)
        // Only events at level V count.
        events.await("log") { it is Mpv.Event.Log && it.level == Mpv.LogLevel.V }
    }

    @Test(expected = PlayerException.ResourcesReleased::class)
    fun secondReleaseThrows() {
        val player = newPlayer()
        player.release()
        player.release()
    }

    @Test
    fun parseTracksRejectsMalformedListAndReadsDolbyVisionAndAudioBitrate() {
        // Truncated JSON must fail.
        assertTrue(runCatching { parseTracks("[{\"type\":") }.isFailure)
        // single() passes only if the sub entry yields no track.
        val track = parseTracks(
            """[{"type":"video","id":1,"dolby-vision-profile":8,"dolby-vision-level":6},{"type":"sub"}]"""
        ).single() as VideoTrack
        assertEquals(VideoFormat.DolbyVision(8), track.videoFormat)
        val audio = parseTracks("""[{"type":"audio","id":1,"demux-samplerate":48000,"demux-bitrate":128000}]""").single()
        assertEquals(128000, audio.bitrate)
    }
}
