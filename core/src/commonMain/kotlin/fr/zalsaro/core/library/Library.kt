package fr.zalsaro.core.library

import fr.zalsaro.core.player.Player

/**
 * Entry point of a player backend: builds configurations, then players from them.
 */
interface Library<P : Player, C : Player.Configuration, B : Player.Configuration.Builder<C>> {
    fun newPlayer(config: C): P
    fun newConfigurationBuilder(): B
}
