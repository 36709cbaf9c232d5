package fr.zalsaro.mpv.player

import fr.zalsaro.mpv.Mpv

/**
 * Listeners run in list order; an exception from one stops the rest.
 */
private fun notifyNativeListeners(player: MpvPlayer, event: Mpv.Event) {
    player.nativeListeners.forEach { it.onEvent(event) }
}
