package fr.zalsaro.mpv.player

import fr.zalsaro.mpv.Mpv
import fr.zalsaro.mpv.utils.coreValue
import kotlin.concurrent.thread

/**
 * Listeners run in list order; an exception from one stops the rest.
 */
private fun notifyNativeListeners(player: MpvPlayer, event: Mpv.Event) {
    player.nativeListeners.forEach { it.onEvent(event) }
}

/**
 * Waits for the player's mpv events on its own thread, from creation until [stop].
 */
internal class MpvPlayerEventNotifier(private val player: MpvPlayer) {
    @Volatile
    private var running = true

    private val thread = thread(name = "mpv-events", isDaemon = true) {
        while (running) {
            val event = player.handle.awaitNextEvent(player.config.pollRate)
            if (event.id == Mpv.EventId.None) continue
            notifyNativeListeners(player, event)
            event.coreValue?.let { coreEvent -> player.listeners.forEach { it.onEvent(coreEvent) } }
        }
    }

    /**
     * Returns once the thread has ended, at most one poll later.
     */
    fun stop() {
        running = false
        thread.join()
    }
}
