/*
 * Wraps an mpv track id string as the core TrackId type.
 */
package fr.zalsaro.mpv.utils

import fr.zalsaro.core.entities.TrackId

data class MpvTrackId(val id: String) : TrackId
