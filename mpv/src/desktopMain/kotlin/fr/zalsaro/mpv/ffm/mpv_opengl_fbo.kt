/*
 * Builds a native framebuffer description to pass to native code. The constructor allocates a
 * struct of four 32-bit ints in the caller's arena and writes fbo, w, h and internal_format into
 * it in layout order. The struct lives only as long as that arena, and cStruct is its only
 * reference.
 */
package fr.zalsaro.mpv.ffm

import java.lang.foreign.Arena
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemoryLayout.PathElement
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout
import java.lang.invoke.VarHandle

class mpv_opengl_fbo(
    arena: Arena,
    fbo: Int,
    w: Int,
    h: Int,
    internal_format: Int,
) {

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("fbo"),
            ValueLayout.JAVA_INT.withName("w"),
            ValueLayout.JAVA_INT.withName("h"),
            ValueLayout.JAVA_INT.withName("internal_format"),
        ).withName("mpv_opengl_fbo")

        /**
         * These handles are created once with the class, unlike the handles in the other wrappers,
         * which are rebuilt on each access.
         */
        val FBO: VarHandle =
            LAYOUT.varHandle(PathElement.groupElement("fbo"))

        val W: VarHandle =
            LAYOUT.varHandle(PathElement.groupElement("w"))

        val H: VarHandle =
            LAYOUT.varHandle(PathElement.groupElement("h"))

        val INTERNAL_FORMAT: VarHandle =
            LAYOUT.varHandle(PathElement.groupElement("internal_format"))
    }

    val cStruct: MemorySegment

    init {
        val cStruct = arena.allocate(LAYOUT)
        FBO.set(cStruct, 0L, fbo)
        W.set(cStruct, 0L, w)
        H.set(cStruct, 0L, h)
        INTERNAL_FORMAT.set(cStruct, 0L, internal_format)

        this.cStruct = cStruct
    }
}
