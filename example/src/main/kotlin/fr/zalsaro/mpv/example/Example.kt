package fr.zalsaro.mpv.example

import fr.zalsaro.core.player.Player
import fr.zalsaro.core.ui.NativeView
import fr.zalsaro.mpv.library.LibMpv
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * Plays the path or URL given as the only argument in a window, printing each player event; closing
 * the window releases the player.
 */
fun main(args: Array<String>) {
    val uri = args.singleOrNull() ?: error("usage: Example <path or URL>")
    SwingUtilities.invokeLater {
        val panel = NativeView.EmptyPanel()
        val player = LibMpv.newPlayer(LibMpv.newConfigurationBuilder().build())
        player.view = panel
        player.listeners += Player.Listener { println(it) }

        val frame = JFrame("mpv: $uri")
        frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = player.release()
        })
        frame.add(panel)
        frame.setSize(960, 540)
        frame.isVisible = true
        // The first paint creates mpv's render context, which the video output needs when the file opens.
        panel.paintImmediately(panel.bounds)

        player.load(uri)
        player.play()
    }
}
