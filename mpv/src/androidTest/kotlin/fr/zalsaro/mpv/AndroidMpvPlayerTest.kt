/*
 * Tests the mpv player on Android through JNI: the builder's default options, full playback of a
 * generated source, and attaching and detaching a surface. Players come from newPlayer, which
 * records them so the @After hook releases any still open and skips released ones, because a
 * second release throws.
 */
package fr.zalsaro.mpv

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceView
import fr.zalsaro.core.entities.AudioTrack
import fr.zalsaro.core.entities.PlayerEvent
import fr.zalsaro.core.entities.Status
import fr.zalsaro.core.entities.VideoTrack
import fr.zalsaro.core.player.Player
import fr.zalsaro.core.ui.NativeView
import fr.zalsaro.mpv.library.LibMpv
import fr.zalsaro.mpv.player.MpvPlayer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView

/** Under Robolectric, with mpv-jni built against Debian's libmpv standing in for Android's. */
@RunWith(RobolectricTestRunner::class)
class AndroidMpvPlayerTest {
    private val players = mutableListOf<MpvPlayer>()

    private fun newPlayer(vararg options: Pair<String, String>): MpvPlayer {
        val builder = LibMpv.newConfigurationBuilder()
        // These pairs are applied last in build(), so they replace both the copied defaults and
        // the subtitle and platform keys.
        builder.options += options
        return LibMpv.newPlayer(builder.build()).also { players += it }
    }

    @After
    fun releasePlayers() = players.filterNot { it.isReleased }.forEach { it.release() }

    @Test
    fun builderGivesAndroidDefaultsAndNoDesktopKeys() {
        // The Android branch of build() adds no keys, so vo, hwdec, gpu-context and gpu-api come
        // from the copied defaults. Opaque white gives four 1.0 channels.
        val options = LibMpv.newConfigurationBuilder().build().options
        assertEquals("gpu-next", options["vo"])
        assertEquals("mediacodec", options["hwdec"])
        assertEquals("android", options["gpu-context"])
        assertEquals("auto", options["gpu-api"])
        assertEquals("1.0/1.0/1.0/1.0", options["sub-color"])
    }

    @Test
    fun playsThroughJniUntilTheEnd() {
        // Null video and audio outputs let playback run without a surface or a sound device.
        val player = newPlayer("vo" to "null", "ao" to "null")
        val events = LinkedBlockingQueue<PlayerEvent>()
        player.listeners += Player.Listener { events += it }
        // The lavfi graph makes two seconds of 10 fps test video and sine audio, so duration and
        // position past one second are expected.
        player.load("av://lavfi:testsrc=d=2:r=10[out0];sine=d=2[out1]")
        val seen = mutableListOf<PlayerEvent>()
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // Polls in 100 ms steps until EndReached arrives or 10 seconds pass. Listeners run on the
        // player's event thread, so the queue carries events across to the test.
        while (seen.none { it is PlayerEvent.EndReached } && System.nanoTime() < deadline) {
            events.poll(100, TimeUnit.MILLISECONDS)?.let { seen += it }
        }
        assertTrue(seen.any { it is PlayerEvent.DurationChanged && it.duration > 1.seconds })
        assertTrue(seen.any { it is PlayerEvent.PositionChanged && it.position > 1.seconds })
        assertTrue(seen.contains(PlayerEvent.StatusChanged(Status.Playing)))
        val tracks = seen.filterIsInstance<PlayerEvent.TracksChanged>().flatMap { it.tracks }
        assertTrue(tracks.any { it is VideoTrack } && tracks.any { it is AudioTrack })
        if (seen.none { it is PlayerEvent.EndReached }) fail("no EndReached within 10 s: $seen")
        player.release()
        assertTrue(player.isReleased)
    }

    @Test
    fun surfaceSetsAndClearsTheWindow() {
        // A vo other than plain null shows that the configured value comes back once a surface
        // exists.
        val player = newPlayer("vo" to "null,gpu-next")
        val view = SurfaceView(RuntimeEnvironment.getApplication())
        player.view = NativeView.Surface(view)
        // Robolectric's holder hands out no Surface, so one is handed in.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = Surface(SurfaceTexture(0))
        }
        // Setting the view registered exactly one callback, which single() also checks.
        val callback = shadowOf(view).fakeSurfaceHolder.callbacks.single()

        callback.surfaceCreated(holder)
        // surfaceCreated stores a nonzero global reference as wid, then sets force-window and the
        // configured vo.
        assertNotEquals(0L, player.handle.getPropertyLong("wid"))
        assertEquals("yes", player.handle.getPropertyString("force-window"))
        assertEquals("null,gpu-next", player.handle.getPropertyString("vo"))

        callback.surfaceDestroyed(holder)
        // A 0 wid, with force-window no and vo null, shows that destroying the surface detached
        // video output.
        assertEquals(0L, player.handle.getPropertyLong("wid"))
        assertEquals("no", player.handle.getPropertyString("force-window"))
        assertEquals("null", player.handle.getPropertyString("vo"))
    }
}
