/*
 * Drives one libmpv player instance and draws its video into a Swing OpenGL panel. Property,
 * option, command and log calls each copy their arguments into a short-lived shared arena that
 * closes when the call returns, and they hand back mpv's result code wrapped as Mpv.Error. JOGL
 * calls init, display and dispose because this object listens on the canvas: init builds the
 * OpenGL render context and registers the update callback, and that callback schedules canvas
 * repaints, each of which renders one frame. A long-lived arena owns the callback stub and the
 * render-context cell. release closes that arena, which is also what isReleased reports.
 */
package fr.zalsaro.mpv.library

import com.jogamp.opengl.GL
import com.jogamp.opengl.GLAutoDrawable
import com.jogamp.opengl.GLCapabilities
import com.jogamp.opengl.GLEventListener
import com.jogamp.opengl.GLProfile
import com.jogamp.opengl.awt.GLJPanel

import fr.zalsaro.core.entities.PlayerException
import fr.zalsaro.core.ui.NativeView
import fr.zalsaro.core.utils.Releasable
import fr.zalsaro.core.utils.cStringArray
import fr.zalsaro.mpv.Mpv
import fr.zalsaro.mpv.ffm.mpv_event
import fr.zalsaro.mpv.ffm.mpv_opengl_fbo
import fr.zalsaro.mpv.ffm.mpv_opengl_init_params
import fr.zalsaro.mpv.ffm.mpv_render_param
import fr.zalsaro.mpv.utils.Error
import fr.zalsaro.mpv.utils.cName
import fr.zalsaro.mpv.utils.cValue
import fr.zalsaro.mpv.utils.getOpenGlProcAddress

import java.awt.BorderLayout
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.IntBuffer
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import kotlin.time.Duration

@PublishedApi
internal class MpvHandle(
  configuration: LibMpv.Config
): GLEventListener, Releasable {

  /**
   * Long-lived memory for the whole handle: the upcall stub, the render-context pointer cell and
   * the OpenGL init params. Once it is closed, isReleased turns true.
   */
  private val arena = Arena.ofShared()

  private val nativeHandle = LibMpv.bindings.mpv_create()

  /**
   * Native function pointer with signature void(void*), bound to this instance's
   * mpv_render_update_fn. The method is found by name, so renaming it makes construction fail. The
   * stub is freed together with the arena.
   */
  private val mpvRenderUpdateCallback = LibMpv.bindings.linker.upcallStub(
    MethodHandles.lookup().findVirtual(
      MpvHandle::class.java, "mpv_render_update_fn", MethodType.methodType(Void.TYPE, MemorySegment::class.java)
    ).bindTo(this),
    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS), arena
  )

  /**
   * Update callbacks from mpv go through this scope before they touch the canvas.
   */
  private val mainScope = MainScope()

  /**
   * Holds the dereferenced render context, or NULL when there is none. Only setMpvRenderContext
   * writes it.
   */
  private var mpvRenderContext: MemorySegment = MemorySegment.NULL

  val defaultFbo: IntBuffer = IntBuffer.allocate(1)

  /**
   * GL_VIEWPORT fills x, y, width, height, and display reads indices 2 and 3 as the frame size.
   */
  val viewport: IntBuffer = IntBuffer.allocate(4 + 1)

  override val isReleased: Boolean
    get() = !arena.scope().isAlive

  /**
   * A GL2 panel. Registering this object as its listener makes JOGL call init, display and dispose
   * with the GL context current.
   */
  private val canvas = run {
    val profile = GLProfile.get(GLProfile.GL2)
    val caps = GLCapabilities(profile)
    GLJPanel(caps).apply {
      addGLEventListener(this@MpvHandle)
    }
  }

  /**
   * The canvas is removed from the old EmptyPanel before it is added to the new one, so it is
   * never parented twice. Assigning the same panel again removes the canvas and then re-adds it.
   */
  var view: NativeView? = null
    set(value) {
      when (val actual = field) {
        is NativeView.EmptyPanel -> actual.remove(canvas)
        null -> {}
      }
      field = value
      when (value) {
        is NativeView.EmptyPanel -> value.add(canvas, BorderLayout.CENTER)
        null -> {}
      }
    }

  fun initialize(): Mpv.Error {
    return LibMpv.bindings.mpv_initialize(nativeHandle).let { Mpv.Error(it) }
  }

  /**
   * Key and value are written as NUL-terminated strings into a temporary arena, which is freed as
   * soon as mpv returns.
   */
  fun setProperty(key: String, value: String): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key)
      val nativeValue = arena.allocateFrom(value)
      return LibMpv.bindings.mpv_set_property_string(nativeHandle, nativeKey, nativeValue).let { Mpv.Error(it) }
    }
  }

  /**
   * The typed setters pass a pointer to the value together with a format code, and mpv reads the
   * memory according to that code. For example, Double becomes an 8-byte JAVA_DOUBLE.
   */
  fun setProperty(key: String, value: Double): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key)
      val nativeValue = arena.allocateFrom(ValueLayout.JAVA_DOUBLE, value)
      val nativeFormat = Mpv.Format.Double.cValue
      return LibMpv.bindings.mpv_set_property(nativeHandle, nativeKey, nativeFormat, nativeValue).let { Mpv.Error(it) }
    }
  }

  fun setProperty(key: String, value: Long): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key)
      val nativeValue = arena.allocateFrom(ValueLayout.JAVA_LONG, value)
      val nativeFormat = Mpv.Format.Int64.cValue
      return LibMpv.bindings.mpv_set_property(nativeHandle, nativeKey, nativeFormat, nativeValue).let { Mpv.Error(it) }
    }
  }

  fun setProperty(key: String, value: Boolean): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key)
      // mpv reads a flag as a C int: 1 for true, 0 for false.
      val nativeValue = arena.allocateFrom(ValueLayout.JAVA_INT, if (value) 1 else 0)
      val nativeFormat = Mpv.Format.Flag.cValue
      return LibMpv.bindings.mpv_set_property(nativeHandle, nativeKey, nativeFormat, nativeValue).let { Mpv.Error(it) }
    }
  }

  fun setOption(key: String, value: String): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key, StandardCharsets.UTF_8)
      val nativeValue = arena.allocateFrom(value, StandardCharsets.UTF_8)
      return LibMpv.bindings.mpv_set_option_string(nativeHandle, nativeKey, nativeValue).let { Mpv.Error(it) }
    }
  }

  fun setOption(key: String, value: Double): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key)
      val nativeValue = arena.allocateFrom(ValueLayout.JAVA_DOUBLE, value)
      val nativeFormat = Mpv.Format.Double.cValue
      return LibMpv.bindings.mpv_set_option(nativeHandle, nativeKey, nativeFormat, nativeValue).let { Mpv.Error(it) }
    }
  }

  fun setOption(key: String, value: Long): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key)
      val nativeValue = arena.allocateFrom(ValueLayout.JAVA_LONG, value)
      val nativeFormat = Mpv.Format.Int64.cValue
      return LibMpv.bindings.mpv_set_option(nativeHandle, nativeKey, nativeFormat, nativeValue).let { Mpv.Error(it) }
    }
  }

  fun setOption(key: String, value: Boolean): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key)
      val nativeValue = arena.allocateFrom(ValueLayout.JAVA_INT, if (value) 1 else 0)
      val nativeFormat = Mpv.Format.Flag.cValue
      return LibMpv.bindings.mpv_set_option(nativeHandle, nativeKey, nativeFormat, nativeValue).let { Mpv.Error(it) }
    }
  }

  /**
   * Userdata is always 0, so property-change events from every observation carry the same id.
   * format decides how those events deliver the value.
   */
  fun observeProperty(key: String, format: Mpv.Format): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key, StandardCharsets.UTF_8)
      val nativeFormat = format.cValue
      return LibMpv.bindings.mpv_observe_property(nativeHandle, 0L, nativeKey, nativeFormat).let { Mpv.Error(it) }
    }
  }

  fun getPropertyString(key: String): String {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key)
      val nativePropData = LibMpv.bindings.mpv_get_property_string(nativeHandle, nativeKey)
      return nativePropData.let {
        // A null result and an empty property value both come back as "". The length is unbounded
        // so the string is read up to its terminator; mpv allocated it, so mpv_free releases it once read.
        if (it.address() == 0L) ""
        else it.reinterpret(Long.MAX_VALUE)
          .getString(0, StandardCharsets.UTF_8)
          .also { _ -> LibMpv.bindings.mpv_free(it) }
      }
    }
  }

  /**
   * Any negative mpv result returns -1.0, which cannot be told apart from a property whose real
   * value is -1.0.
   */
  fun getPropertyDouble(key: String): Double {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key, StandardCharsets.UTF_8)
      val data = arena.allocate(ValueLayout.JAVA_DOUBLE)
      val nativeFormat = Mpv.Format.Double.cValue
      val result = LibMpv.bindings.mpv_get_property(nativeHandle, nativeKey, nativeFormat, data)
      return if (result < 0) -1.0 else data.get(ValueLayout.JAVA_DOUBLE, 0)
    }
  }

  /**
   * Failure returns -1, the same as a genuine value of -1.
   */
  fun getPropertyLong(key: String): Long {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key, StandardCharsets.UTF_8)
      val data = arena.allocate(ValueLayout.JAVA_LONG)
      val nativeFormat = Mpv.Format.Int64.cValue
      val result = LibMpv.bindings.mpv_get_property(nativeHandle, nativeKey, nativeFormat, data)
      return if (result < 0) -1 else data.get(ValueLayout.JAVA_LONG, 0)
    }
  }

  /**
   * Failure returns false, so a missing property reads as an unset flag.
   */
  fun getPropertyBoolean(key: String): Boolean {
    Arena.ofShared().use { arena ->
      val nativeKey = arena.allocateFrom(key, StandardCharsets.UTF_8)
      val data = arena.allocate(ValueLayout.JAVA_INT)
      val nativeFormat = Mpv.Format.Flag.cValue
      val result = LibMpv.bindings.mpv_get_property(nativeHandle, nativeKey, nativeFormat, data)
      return if (result < 0) false else data.get(ValueLayout.JAVA_INT, 0) != 0
    }
  }

  /**
   * Each argument becomes one entry of a native string array, e.g. command("loadfile", path).
   */
  fun command(vararg args: String): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeCommand = arena.cStringArray(*args)
      return LibMpv.bindings.mpv_command(nativeHandle, nativeCommand).let { Mpv.Error(it) }
    }
  }

  fun commandString(value: String): Mpv.Error {
    Arena.ofShared().use { arena ->
      val nativeCommand = arena.allocateFrom(value, StandardCharsets.UTF_8)
      return LibMpv.bindings.mpv_command_string(nativeHandle, nativeCommand).let { Mpv.Error(it) }
    }
  }

  /**
   * The timeout goes through milliseconds: 1500 ms becomes 1.5 s, and any fraction below a
   * millisecond is dropped. The returned pointer is resized to one mpv_event so its fields can be
   * read before conversion.
   */
  fun awaitNextEvent(timeout: Duration): Mpv.Event {
    val seconds = timeout.inWholeMilliseconds / 1000.0
    val nativeEvent = LibMpv.bindings.mpv_wait_event(nativeHandle, seconds)
      .reinterpret(mpv_event.LAYOUT.byteSize())
    return mpv_event(nativeEvent).commonValue
  }

  /**
   * The level is sent as its C name string.
   */
  fun setLogLevel(level: Mpv.LogLevel) {
    Arena.ofShared().use { arena ->
      val nativeLevel = arena.allocateFrom(level.cName, StandardCharsets.UTF_8)
      LibMpv.bindings.mpv_request_log_messages(nativeHandle, nativeLevel)
    }
  }

  /**
   * Returns the cell that mpv writes the new context pointer into, not the context itself;
   * setMpvRenderContext dereferences it. Everything is allocated in the long-lived arena because
   * the init params hold an upcall that mpv may keep using. The parameter array has three entries:
   * API type, OpenGL init params, and a terminating INVALID entry.
   */
  private fun createRenderContext(): MemorySegment {
    val ptr = arena.allocate(ValueLayout.ADDRESS)
    val params = arena.allocate(mpv_render_param.LAYOUT, 3L)
    val layoutLength = mpv_render_param.LAYOUT.byteSize()

    // mpv resolves OpenGL functions through this callback
    val args = mpv_opengl_init_params(
      arena, { _, namePtr -> getOpenGlProcAddress(arena, namePtr) }, MemorySegment.NULL
    )
    val paramApi = mpv_render_param(
      arena, MPV_RENDER_PARAM_API_TYPE, arena.allocateFrom(MPV_RENDER_API_TYPE_OPENGL)
    )
    val paramInit = mpv_render_param(
      arena, MPV_RENDER_PARAM_OPENGL_INIT_PARAMS, args.struct
    )
    val paramInvalid = mpv_render_param(
      arena, MPV_RENDER_PARAM_INVALID, MemorySegment.NULL
    )
    // Entry k sits at byte offset k * layoutLength. The INVALID terminator must come last so mpv
    // stops reading there.
    params.asSlice(layoutLength * 0).copyFrom(paramApi.struct)
    params.asSlice(layoutLength * 1).copyFrom(paramInit.struct)
    params.asSlice(layoutLength * 2).copyFrom(paramInvalid.struct)
    val result = LibMpv.bindings.mpv_render_context_create(ptr, nativeHandle, params)
    // Any nonzero result aborts init and throws, and mpvRenderContext stays NULL.
    if (result != 0) throw IllegalArgumentException("Cannot create render context, result code = $result")
    return ptr
  }

  /**
   * mpv calls this from its own thread. It only posts a repaint, and the actual rendering happens
   * in display on the GL side.
   */
  fun mpv_render_update_fn(ctx: MemorySegment) {
    mainScope.launch { canvas.display() }
  }

  /**
   * Synchronized so init, dispose and release cannot swap or free the context concurrently.
   */
  @Synchronized
  private fun setMpvRenderContext(newPointer: MemorySegment) {
    if (mpvRenderContext === newPointer) {
      return
    }

    // A non-null argument is the cell from createRenderContext, so the context address is read
    // from offset 0.
    val pointer = if (newPointer.isNullPtr) MemorySegment.NULL
      else newPointer.get(ValueLayout.ADDRESS, 0)

    // The previous context is freed before the new value is stored.
    onRenderContextChanged(mpvRenderContext, pointer)
    mpvRenderContext = pointer
  }

  private fun onRenderContextChanged(oldPointer: MemorySegment, newPointer: MemorySegment) {
    if (!oldPointer.isNullPtr) {
      LibMpv.bindings.mpv_render_context_free(oldPointer)
    }
    // The update callback is attached only to a live context. A NULL value just leaves the field
    // cleared.
    if (!newPointer.isNullPtr) {
      LibMpv.bindings.mpv_render_context_set_update_callback(newPointer, mpvRenderUpdateCallback, MemorySegment.NULL)
    }
  }

  override fun init(drawable: GLAutoDrawable) {
    setMpvRenderContext(createRenderContext())
  }

  override fun dispose(drawable: GLAutoDrawable?) {
    setMpvRenderContext(MemorySegment.NULL)
  }

  override fun display(drawable: GLAutoDrawable) {
    if (mpvRenderContext.isNullPtr) {
      return
    }
    val ctx = if (!mpvRenderContext.isNullPtr) {
      mpvRenderContext
    } else return
    // mpv_render_context_update returns a bitmask, and a frame is drawn only when the frame bit is
    // set. Other updates do nothing here.
    val shouldRender = (LibMpv.bindings.mpv_render_context_update(ctx) and MPV_RENDER_UPDATE_FRAME) != 0L
    if (!shouldRender) {
      return
    }
    val gl = drawable.gl.gL2
    gl.glClearColor(0f, 0f, 0f, 0f)
    gl.glClear(GL.GL_COLOR_BUFFER_BIT)
    // mpv renders into whatever framebuffer the panel currently has bound. That binding is queried
    // on every frame because it can change.
    gl.glGetIntegerv(GL.GL_FRAMEBUFFER_BINDING, defaultFbo)
    gl.glGetIntegerv(GL.GL_VIEWPORT, viewport)
    // Size comes from the viewport: viewport (0, 0, 1280, 720) gives a 1280x720 target.
    // Framebuffer 0 passes 0 as the internal format, and any other framebuffer passes GL_RGBA8.
    // The temporary arena frees the param structs once the render call returns.
    Arena.ofShared().use { tmpArena ->
      val fbo = mpv_opengl_fbo(
        tmpArena, defaultFbo[0],
        viewport[2], viewport[3], if (defaultFbo[0] == 0) 0 else GL.GL_RGBA8
      )
      // A FLIP_Y value of 1 asks mpv to render vertically flipped.
      val flipY = tmpArena.allocate(ValueLayout.JAVA_INT).apply {
        set(ValueLayout.JAVA_INT, 0, 1)
      }
      val layoutLength = mpv_render_param.LAYOUT.byteSize()
      val params = tmpArena.allocate(mpv_render_param.LAYOUT, 3L)
      val paramFBO = mpv_render_param(
        tmpArena, MPV_RENDER_PARAM_OPENGL_FBO, fbo.cStruct
      )
      val paramFlip = mpv_render_param(
        tmpArena, MPV_RENDER_PARAM_FLIP_Y, flipY
      )
      val paramInvalid = mpv_render_param(
        tmpArena, MPV_RENDER_PARAM_INVALID, MemorySegment.NULL
      )
      params.asSlice(layoutLength * 0).copyFrom(paramFBO.struct)
      params.asSlice(layoutLength * 1).copyFrom(paramFlip.struct)
      params.asSlice(layoutLength * 2).copyFrom(paramInvalid.struct)
      LibMpv.bindings.mpv_render_context_render(ctx, params)
      gl.glFlush()
    }
  }

  /**
   * Left empty because display reads the current size from GL_VIEWPORT on every frame.
   */
  override fun reshape(drawable: GLAutoDrawable?, x: Int, y: Int, width: Int, height: Int) {

  }

  /**
   * 资源释放
   */
  override fun release() {
    // A second release call throws instead of destroying mpv twice.
    if (isReleased) throw PlayerException.ResourcesReleased
    // Inside the block, the canvas is torn down first, then the render context is freed, then the
    // mpv handle is destroyed. The arena, and with it the callback stub, closes only after all
    // three.
    arena.use {
      canvas.destroy()
      setMpvRenderContext(MemorySegment.NULL)
      LibMpv.bindings.mpv_destroy(nativeHandle)
    }
  }
  
  /**
   * These numbers are sent to mpv's render API as raw integers, so they must match its C enum
   * values.
   */
  private companion object{
    const val MPV_RENDER_PARAM_INVALID = 0
    const val MPV_RENDER_PARAM_API_TYPE = 1
    const val MPV_RENDER_PARAM_OPENGL_INIT_PARAMS = 2
    const val MPV_RENDER_PARAM_OPENGL_FBO = 3
    const val MPV_RENDER_PARAM_FLIP_Y = 4

    const val MPV_RENDER_UPDATE_FRAME = 1L
    const val MPV_RENDER_API_TYPE_OPENGL = "opengl"
  }
  
}
