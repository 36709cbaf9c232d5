/*
 * Shows a real window holding the player's panel, plays a solid red lavfi source, and samples the
 * screen until the panel centre turns red. It then checks that release left the panel's GL canvas
 * unrealized.
 */
package fr.zalsaro.mpv

import com.jogamp.opengl.awt.GLJPanel
import fr.zalsaro.core.ui.NativeView
import fr.zalsaro.mpv.library.LibMpv
import java.awt.Color
import java.awt.Rectangle
import java.awt.Robot
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Under Xvfb: mpv draws through its OpenGL render context into the GLJPanel in a shown window. */
class MpvVideoTest {
    /**
     * Polls every 100 ms for up to 10 s and returns false on timeout instead of throwing.
     */
    private fun waitUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return true
            Thread.sleep(100)
        }
        return false
    }

    @Test
    fun drawsTheVideoIntoThePanelAndReleasesTheRenderContext() {
        val panel = NativeView.EmptyPanel()
        val player = LibMpv.newPlayer(
            LibMpv.newConfigurationBuilder().apply { options["ao"] = "null" }.build()
        )
        player.view = panel
        val frame = JFrame()
        try {
            SwingUtilities.invokeAndWait {
                frame.setSize(320, 240)
                frame.add(panel)
                frame.isVisible = true
                // The first paint makes the render context, which the video output needs.
                panel.paintImmediately(panel.bounds)
            }
            player.load("av://lavfi:color=c=red:d=5")

            val robot = Robot()
            // The loose thresholds allow for colour conversion.
            val isRed = {
                val bounds = Rectangle(panel.locationOnScreen, panel.size)
                val pixel = Color(robot.createScreenCapture(bounds).getRGB(bounds.width / 2, bounds.height / 2))
                pixel.red > 200 && pixel.green < 60 && pixel.blue < 60
            }
            assertTrue("the panel never showed red", waitUntil(isRed))
        } finally {
            player.release()
            frame.dispose()
        }
        // The panel's first child is the GLJPanel the view setter added.
        assertFalse((panel.getComponent(0) as GLJPanel).isRealized)
    }
}
