/*
 * Loads libmpv once through the platform linker and exposes its client and render functions as
 * plain Kotlin calls. Each private handle is built by function() from a symbol name and its C
 * signature, and each public wrapper invokes that handle and casts the boxed result back to Int,
 * Long or MemorySegment. Pointers travel as MemorySegment, and pointers returned by mpv come back
 * with zero length, so callers must reinterpret them before reading. Every symbol is looked up
 * while the object is constructed, so a missing one fails at construction rather than at first
 * use.
 */
package fr.zalsaro.mpv.library

import fr.zalsaro.core.utils.Platform
import fr.zalsaro.core.utils.getCurrentPlatform
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_DOUBLE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.MethodHandle

/**
 * Downcalls into libmpv's client and render API, loaded once for the whole process.
 */
class MpvBindings {
    /**
     * Public so that upcall stubs, such as the render update callback in MpvHandle, are made with
     * the same linker as these downcalls.
     */
    val linker: Linker = Linker.nativeLinker()

    /**
     * Opened in the global arena, so the library is never unloaded. Any platform other than
     * Windows and macOS falls through to the Linux soname.
     */
    private val library = SymbolLookup.libraryLookup(
        when (getCurrentPlatform()) {
            Platform.Desktop.Windows -> "libmpv-2.dll"
            Platform.Desktop.MacOS -> "libmpv.2.dylib"
            else -> "libmpv.so.2"
        },
        Arena.global()
    )

    /**
     * A null result layout builds a void descriptor. If the symbol is absent, orElseThrow throws
     * NoSuchElementException.
     */
    private fun function(name: String, result: MemoryLayout?, vararg args: MemoryLayout): MethodHandle {
        val descriptor = if (result == null) FunctionDescriptor.ofVoid(*args) else FunctionDescriptor.of(result, *args)
        return linker.downcallHandle(library.find(name).orElseThrow(), descriptor)
    }

    /**
     * Properties initialize in textual order, so library must stay declared above these handles,
     * or it would still be null when function() runs.
     */
    private val create = function("mpv_create", ADDRESS)
    private val initialize = function("mpv_initialize", JAVA_INT, ADDRESS)
    private val destroy = function("mpv_destroy", null, ADDRESS)
    private val setOptionString = function("mpv_set_option_string", JAVA_INT, ADDRESS, ADDRESS, ADDRESS)
    private val setOption = function("mpv_set_option", JAVA_INT, ADDRESS, ADDRESS, JAVA_INT, ADDRESS)
    private val setPropertyString = function("mpv_set_property_string", JAVA_INT, ADDRESS, ADDRESS, ADDRESS)
    private val setProperty = function("mpv_set_property", JAVA_INT, ADDRESS, ADDRESS, JAVA_INT, ADDRESS)
    private val getPropertyString = function("mpv_get_property_string", ADDRESS, ADDRESS, ADDRESS)
    private val free = function("mpv_free", null, ADDRESS)
    private val getProperty = function("mpv_get_property", JAVA_INT, ADDRESS, ADDRESS, JAVA_INT, ADDRESS)
    /**
     * The reply userdata is a 64-bit value passed as JAVA_LONG, and the format is a C int.
     */
    private val observeProperty = function("mpv_observe_property", JAVA_INT, ADDRESS, JAVA_LONG, ADDRESS, JAVA_INT)
    private val command = function("mpv_command", JAVA_INT, ADDRESS, ADDRESS)
    private val commandString = function("mpv_command_string", JAVA_INT, ADDRESS, ADDRESS)
    /**
     * The timeout is a double in seconds.
     */
    private val waitEvent = function("mpv_wait_event", ADDRESS, ADDRESS, JAVA_DOUBLE)
    private val requestLogMessages = function("mpv_request_log_messages", JAVA_INT, ADDRESS, ADDRESS)
    private val renderContextCreate = function("mpv_render_context_create", JAVA_INT, ADDRESS, ADDRESS, ADDRESS)
    private val renderContextFree = function("mpv_render_context_free", null, ADDRESS)
    private val renderContextSetUpdateCallback =
        function("mpv_render_context_set_update_callback", null, ADDRESS, ADDRESS, ADDRESS)
    /**
     * Returns a bit set of update flags as a 64-bit value.
     */
    private val renderContextUpdate = function("mpv_render_context_update", JAVA_LONG, ADDRESS)
    private val renderContextRender = function("mpv_render_context_render", JAVA_INT, ADDRESS, ADDRESS)

    /**
     * The returned handle has zero length; callers only compare its address, for example with
     * isNullPtr.
     */
    fun mpv_create(): MemorySegment = create.invoke() as MemorySegment
    fun mpv_initialize(ctx: MemorySegment): Int = initialize.invoke(ctx) as Int
    fun mpv_destroy(ctx: MemorySegment) {
        destroy.invoke(ctx)
    }
    fun mpv_set_option_string(ctx: MemorySegment, name: MemorySegment, data: MemorySegment): Int =
        setOptionString.invoke(ctx, name, data) as Int
    fun mpv_set_option(ctx: MemorySegment, name: MemorySegment, format: Int, data: MemorySegment): Int =
        setOption.invoke(ctx, name, format, data) as Int
    fun mpv_set_property_string(ctx: MemorySegment, name: MemorySegment, data: MemorySegment): Int =
        setPropertyString.invoke(ctx, name, data) as Int
    fun mpv_set_property(ctx: MemorySegment, name: MemorySegment, format: Int, data: MemorySegment): Int =
        setProperty.invoke(ctx, name, format, data) as Int
    /**
     * The returned string belongs to mpv: read it after reinterpreting, then hand it to mpv_free.
     * A NULL result has address 0.
     */
    fun mpv_get_property_string(ctx: MemorySegment, name: MemorySegment): MemorySegment =
        getPropertyString.invoke(ctx, name) as MemorySegment
    fun mpv_free(data: MemorySegment) {
        free.invoke(data)
    }
    fun mpv_get_property(ctx: MemorySegment, name: MemorySegment, format: Int, data: MemorySegment): Int =
        getProperty.invoke(ctx, name, format, data) as Int
    fun mpv_observe_property(ctx: MemorySegment, replyUserdata: Long, name: MemorySegment, format: Int): Int =
        observeProperty.invoke(ctx, replyUserdata, name, format) as Int
    fun mpv_command(ctx: MemorySegment, args: MemorySegment): Int = command.invoke(ctx, args) as Int
    fun mpv_command_string(ctx: MemorySegment, args: MemorySegment): Int = commandString.invoke(ctx, args) as Int
    /**
     * The event pointer has zero length, so the reader must reinterpret it to the event struct
     * size before use.
     */
    fun mpv_wait_event(ctx: MemorySegment, timeout: Double): MemorySegment =
        waitEvent.invoke(ctx, timeout) as MemorySegment
    fun mpv_request_log_messages(ctx: MemorySegment, minLevel: MemorySegment): Int =
        requestLogMessages.invoke(ctx, minLevel) as Int
    fun mpv_render_context_create(res: MemorySegment, mpv: MemorySegment, params: MemorySegment): Int =
        renderContextCreate.invoke(res, mpv, params) as Int
    fun mpv_render_context_free(ctx: MemorySegment) {
        renderContextFree.invoke(ctx)
    }
    fun mpv_render_context_set_update_callback(ctx: MemorySegment, callback: MemorySegment, callbackCtx: MemorySegment) {
        renderContextSetUpdateCallback.invoke(ctx, callback, callbackCtx)
    }
    fun mpv_render_context_update(ctx: MemorySegment): Long = renderContextUpdate.invoke(ctx) as Long
    fun mpv_render_context_render(ctx: MemorySegment, params: MemorySegment): Int =
        renderContextRender.invoke(ctx, params) as Int
}

/**
 * Compares only the raw address, so it works for zero-length native pointers and
 * MemorySegment.NULL alike.
 */
val MemorySegment.isNullPtr: Boolean
    get() = address() == 0L
