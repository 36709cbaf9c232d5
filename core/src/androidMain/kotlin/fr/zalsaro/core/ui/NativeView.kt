/*
 * Gives Android one kind of player view, wrapping a SurfaceView.
 */
package fr.zalsaro.core.ui

import android.view.SurfaceView

sealed interface NativeView {
    data class Surface(val value: SurfaceView) : NativeView
}
