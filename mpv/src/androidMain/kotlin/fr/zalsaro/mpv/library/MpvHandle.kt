/*
 * Wraps one native mpv instance behind typed Kotlin calls and ties its video output to an Android
 * surface. Each setter, getter and command passes the stored handle to MpvJni, and calls that
 * report a status wrap the returned code in Mpv.Error. Assigning a Surface view registers a
 * SurfaceHolder callback, whose stored surface reference switches mpv between drawing to that
 * surface and a null video output. Release overwrites the handle with the native result, which
 * isReleased compares to zero.
 */
package fr.zalsaro.mpv.library

import android.view.SurfaceHolder

import fr.zalsaro.core.ui.NativeView
import fr.zalsaro.core.utils.Releasable
import fr.zalsaro.mpv.Mpv
import fr.zalsaro.mpv.jni.MpvJni
import fr.zalsaro.mpv.utils.Error
import fr.zalsaro.mpv.utils.cName
import fr.zalsaro.mpv.utils.cValue
import fr.zalsaro.mpv.utils.commonValue

import kotlin.time.Duration

class MpvHandle internal constructor(
    configuration: LibMpv.Config,
) : Releasable {
    /**
     * Created when the object is built and passed to every MpvJni call; release overwrites it with
     * the native result.
     */
    private var nativeHandle = MpvJni.create()

    override val isReleased: Boolean
        get() = nativeHandle == 0L

    @Suppress("ktlint:standard:property-naming")
    private val surfaceCallback = object : SurfaceHolder.Callback {
        // Switching the surface reference attaches or detaches mpv's video output.
        private var currentRef: Long = 0L
            set(value) {
                field = value
                // A zero reference detaches: the window is unforced and output set to the null
                // driver before wid is cleared, while the attach branch sets wid first, then
                // forces the window and takes vo from the configuration, falling back to null.
                if (value == 0L) {
                    setOption("force-window", "no")
                    setProperty("vo", "null")
                    setOption("wid", value)
                } else {
                    setOption("wid", value)
                    setOption("force-window", "yes")
                    setProperty("vo", configuration.options["vo"] ?: "null")
                }
            }

        override fun surfaceCreated(holder: SurfaceHolder) {
            // Pins the Java surface with a JNI global reference so native code can keep using it
            // after this callback returns.
            currentRef = MpvJni.newGlobalRef(holder.surface)
        }

        override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int,
        ) {
            // Sent as WIDTHxHEIGHT text, so 1920 by 1080 becomes 1920x1080.
            setProperty("android-surface-size", "${width}x$height")
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The value returned by deleteGlobalRef becomes the stored reference, and zero takes
            // the detach branch above.
            currentRef = MpvJni.deleteGlobalRef(currentRef)
        }
    }

    var view: NativeView? = null
        set(value) {
            // The old view is unhooked and its surface treated as destroyed, releasing the global
            // reference and detaching output; a non-Surface view throws IllegalStateException and
            // leaves the field unchanged.
            field?.let {
                check(it is NativeView.Surface) { "Invalid view type" }
                it.value.holder.removeCallback(surfaceCallback)
                surfaceCallback.surfaceDestroyed(it.value.holder)
            }
            field = value
            field?.let {
                check(it is NativeView.Surface) { "Invalid view" }
                it.value.holder.addCallback(surfaceCallback)
            }
        }

    fun initialize(): Mpv.Error = Mpv.Error(MpvJni.initialize(nativeHandle))

    fun setProperty(
        key: String,
        value: String,
    ): Mpv.Error = Mpv.Error(MpvJni.setPropertyString(nativeHandle, key, value))

    fun setProperty(
        key: String,
        value: Double,
    ): Mpv.Error = Mpv.Error(MpvJni.setPropertyDouble(nativeHandle, key, value))

    fun setProperty(
        key: String,
        value: Long,
    ): Mpv.Error = Mpv.Error(MpvJni.setPropertyInt64(nativeHandle, key, value))

    fun setProperty(
        key: String,
        value: Boolean,
    ): Mpv.Error = Mpv.Error(MpvJni.setPropertyFlag(nativeHandle, key, value))

    fun setOption(
        key: String,
        value: String,
    ): Mpv.Error = Mpv.Error(MpvJni.setOptionString(nativeHandle, key, value))

    fun setOption(
        key: String,
        value: Double,
    ): Mpv.Error = Mpv.Error(MpvJni.setOptionDouble(nativeHandle, key, value))

    fun setOption(
        key: String,
        value: Long,
    ): Mpv.Error = Mpv.Error(MpvJni.setOptionInt64(nativeHandle, key, value))

    fun setOption(
        key: String,
        value: Boolean,
    ): Mpv.Error = Mpv.Error(MpvJni.setOptionFlag(nativeHandle, key, value))

    fun observeProperty(
        key: String,
        format: Mpv.Format,
    ): Mpv.Error = Mpv.Error(MpvJni.observeProperty(nativeHandle, key, format.cValue))

    fun getPropertyString(key: String): String = MpvJni.getPropertyString(nativeHandle, key)

    fun getPropertyDouble(key: String): Double = MpvJni.getPropertyDouble(nativeHandle, key)

    fun getPropertyLong(key: String): Long = MpvJni.getPropertyInt64(nativeHandle, key)

    fun getPropertyBoolean(key: String): Boolean = MpvJni.getPropertyFlag(nativeHandle, key)

    fun command(vararg args: String): Mpv.Error = Mpv.Error(MpvJni.command(nativeHandle, arrayOf(*args)))

    fun commandString(value: String): Mpv.Error = Mpv.Error(MpvJni.commandString(nativeHandle, value))

    /**
     * The timeout reaches native code in seconds, truncated to whole milliseconds: 250 ms becomes
     * 0.25 and 1.5 ms becomes 0.001.
     */
    fun awaitNextEvent(timeout: Duration): Mpv.Event = MpvJni.awaitNextEvent(nativeHandle, timeout.inWholeMilliseconds / 1000.0).commonValue

    override fun release() {
        nativeHandle = MpvJni.release(nativeHandle)
    }

    fun setLogLevel(level: Mpv.LogLevel) {
        MpvJni.setLogLevel(nativeHandle, level.cName)
    }
}
