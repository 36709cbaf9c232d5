/*
 * Groups the colors and scale that builders turn into subtitle options.
 */
package fr.zalsaro.core.entities

import androidx.compose.ui.graphics.Color

data class SubtitleStyle(
    val color: Color,
    val backgroundColor: Color,
    val scale: Float,
)
