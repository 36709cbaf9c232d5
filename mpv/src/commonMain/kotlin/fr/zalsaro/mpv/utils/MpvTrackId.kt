package fr.zalsaro.mpv.utils

import androidx.compose.runtime.internal.StabilityInferred

import fr.zalsaro.core.entities.TrackId

/**
 * Equality compares only the id string.
 */
@StabilityInferred(parameters = 1)
data class MpvTrackId(val id: String) : TrackId
