/*
 * Builds mpv players and their configuration for this backend. A caller gets a Builder from
 * newConfigurationBuilder, changes its fields, and calls build. build turns the subtitle style and
 * the current platform into mpv option strings, merges them with the builder's own options, and
 * returns an immutable Config. newPlayer passes that Config straight to MpvPlayer. The bindings
 * instance is created once, when the object is first initialized.
 */
package fr.zalsaro.mpv.library

import fr.zalsaro.core.entities.SubtitleStyle
import fr.zalsaro.core.library.Library
import fr.zalsaro.core.player.Player
import fr.zalsaro.core.ui.NativeViewType
import fr.zalsaro.core.utils.Platform
import fr.zalsaro.core.utils.getCurrentPlatform
import fr.zalsaro.mpv.Mpv
import fr.zalsaro.mpv.player.MpvPlayer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Library for the mpv backend.
 */
object LibMpv : Library<MpvPlayer, LibMpv.Config, LibMpv.Builder> {
    val bindings: MpvBindings = MpvBindings()

    override fun newPlayer(config: Config): MpvPlayer {
        return MpvPlayer(config)
    }

    override fun newConfigurationBuilder(): Builder {
        return Builder()
    }

    data class Config(
        override val pollRate: Duration,
        override val forwardIncrement: Duration,
        override val rewindDecrement: Duration,
        override val subtitleStyle: SubtitleStyle,
        override val viewType: NativeViewType,
        val options: Map<String, String>,
        val properties: Map<String, String>,
        val seekFlags: String,
        val iosParams: IosParams = IosParams(
            recreateMetalLayer = true,
            metalLayerResizingThrottleDuration = 200.milliseconds
        ),
        val logLevel: Mpv.LogLevel,
    ) : Player.Configuration {
        data class IosParams(
            val recreateMetalLayer: Boolean,
            val metalLayerResizingThrottleDuration: Duration
        )
    }

    class Builder : Player.Configuration.Builder<Config>() {
        /**
         * Copied from MpvDefaults.options, so edits on one builder leave the defaults and other
         * builders unchanged. These entries are applied last in build and win over the fixed ones.
         */
        val options = MpvDefaults.options.toMutableMap()
        val properties = MpvDefaults.properties.toMutableMap()
        var seekFlags = "absolute+keyframes"
        var logLevel = Mpv.LogLevel.None
        /**
         * With these defaults, building on iOS takes the UIKit branch in build, which sets
         * gpu-next with Vulkan.
         */
        override var viewType = NativeViewType(
            android = NativeViewType.Android.Surface,
            ios = NativeViewType.Ios.UIKit,
            desktop = NativeViewType.Desktop.GL,
        )

        override fun build(): Config {
            // Fixed entries are put first and the builder's options are added last by putAll. Any
            // key present in both ends up with the builder's value. For example, options["hwdec"]
            // = "no" replaces "auto-safe" on desktop.
            val fixedOptions = buildMap {
                val style = subtitleStyle
                put("sub-pos", "95")
                put("sub-border-style", "background-box")
                // Joins the color channels with slashes in red/green/blue/alpha order, each
                // written as its own toString gives it; sub-back-color uses the same format.
                put(
                    "sub-color",
                    "${style.color.red}/${style.color.green}/${style.color.blue}/${style.color.alpha}"
                )
                put("sub-scale", style.scale.toString())
                put(
                    "sub-back-color", "${style.backgroundColor.red}/" +
                            "${style.backgroundColor.green}/" +
                            "${style.backgroundColor.blue}/" +
                            "${style.backgroundColor.alpha}"
                )

                when (getCurrentPlatform()) {
                    is Platform.Android -> {
                        // No special Android options
                    }

                    is Platform.Desktop -> {
                        put("vo", "libmpv")
                        put("gpu-api", "opengl")
                        put("hwdec", "auto-safe")
                    }

                    is Platform.Ios -> {
                        // On iOS the output depends on viewType.ios, so a caller who changes
                        // viewType changes the mpv options chosen here.
                        when (viewType.ios) {
                            NativeViewType.Ios.UIKit -> {
                                put("vo", "gpu-next")
                                put("gpu-api", "vulkan")
                                put("hwdec", "videotoolbox")
                            }

                            NativeViewType.Ios.Metal -> {
                                // error throws IllegalStateException, so build fails and no Config
                                // is produced for the Metal view type on iOS.
                                error("Direct use of MTKView is not supported, use UIView (CAMetalLayer will be used)")
                            }

                            NativeViewType.Ios.GL -> {
                                put("vo", "libmpv")
                                put("hwdec", "auto-safe")
                            }
                        }
                    }
                }
                putAll(options)
            }
            // iosParams is not passed, so every built Config gets the default of
            // recreateMetalLayer true and a 200 ms throttle.
            return Config(
                pollRate = pollRate,
                forwardIncrement = forwardIncrement,
                rewindDecrement = rewindDecrement,
                subtitleStyle = subtitleStyle,
                viewType = viewType,
                options = fixedOptions,
                properties = properties,
                seekFlags = seekFlags,
                logLevel = logLevel
            )
        }
    }
}
