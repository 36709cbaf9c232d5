/*
 * Adapts mpv to the shared Library contract: newConfigurationBuilder hands out a Builder seeded
 * from MpvDefaults, build() turns its settings into a Config, and newPlayer wraps that Config in
 * an MpvPlayer. build() converts the subtitle style and the current platform into mpv option
 * strings before merging the caller's options. Touching the object also creates its bindings.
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
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object LibMpv : Library<MpvPlayer, LibMpv.Config, LibMpv.Builder> {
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
      metalLayerResizingThrottleDuration = 200.toDuration(DurationUnit.MILLISECONDS)
    ),
    val logLevel: Mpv.LogLevel
  ) : Player.Configuration {
    data class IosParams(
      val recreateMetalLayer: Boolean,
      val metalLayerResizingThrottleDuration: Duration,
    )
  }
  class Builder : Player.Configuration.Builder<Config>() {
    /**
     * Mutable copies, so callers can add or replace entries in one builder without changing the
     * defaults other builders start from.
     */
    val options = MpvDefaults.options.toMutableMap()
    val properties = MpvDefaults.properties.toMutableMap()
    var seekFlags = "absolute+keyframes"
    var logLevel = Mpv.LogLevel.None
    override var viewType = NativeViewType(
      android = NativeViewType.Android.Surface,
      ios = NativeViewType.Ios.UIKit,
      desktop = NativeViewType.Desktop.GL,
    )
    override fun build() = Config(
      pollRate = pollRate,
      forwardIncrement = forwardIncrement,
      rewindDecrement = rewindDecrement,
      subtitleStyle = subtitleStyle,
      viewType = viewType,
      options = buildMap {
        put("sub-pos", "95")
        put("sub-border-style", "background-box")
        // Colours are written as slash-separated red/green/blue/alpha components.
        put("sub-color", "${subtitleStyle.color.red}/${subtitleStyle.color.green}/${subtitleStyle.color.blue}/${subtitleStyle.color.alpha}")
        put("sub-scale", subtitleStyle.scale.toString())
        put("sub-back-color", "${subtitleStyle.backgroundColor.red}/${subtitleStyle.backgroundColor.green}/${subtitleStyle.backgroundColor.blue}/${subtitleStyle.backgroundColor.alpha}")
        // set some nicer defaults for desktop and iOS
        when (getCurrentPlatform()) {
          is Platform.Android -> {}
          is Platform.Desktop -> {
            put("vo", "libmpv")
            put("gpu-api", "opengl")
            put("hwdec", "auto-safe")
          }
          is Platform.Ios -> when (viewType.ios) {
            // use gpu-next over Vulkan for UIKit
            NativeViewType.Ios.UIKit -> {
              put("vo", "gpu-next")
              put("gpu-api", "vulkan")
              put("hwdec", "videotoolbox")
            }
            // On iOS, choosing the Metal view type makes build() throw IllegalStateException.
            NativeViewType.Ios.Metal -> error("Direct use of MTKView is not supported, use UIView (CAMetalLayer will be used)")
            NativeViewType.Ios.GL -> {
              put("vo", "libmpv")
              put("hwdec", "auto-safe")
            }
          }
        }
        // Runs last, so any key also present in the builder's options map (which starts as a copy
        // of MpvDefaults.options) replaces the subtitle or platform value put above.
        putAll(options)
      },
      properties = properties,
      seekFlags = seekFlags,
      logLevel = logLevel,
    )
  }
  override fun newConfigurationBuilder() = Builder()
  override fun newPlayer(config: Config) = MpvPlayer(config)
  /**
   * Created during object initialisation, so the native library is loaded before newPlayer can
   * run.
   */
  val bindings = MpvBindings()
}
