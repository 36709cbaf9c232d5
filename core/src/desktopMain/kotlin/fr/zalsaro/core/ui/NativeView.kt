package fr.zalsaro.core.ui

import java.awt.BorderLayout
import javax.swing.JPanel

sealed interface NativeView {
    /**
     * A panel the player fills with its own video component.
     */
    class EmptyPanel : JPanel(BorderLayout()), NativeView
}
