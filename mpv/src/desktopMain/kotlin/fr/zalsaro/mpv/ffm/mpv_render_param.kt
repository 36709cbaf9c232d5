/*
 * Allocates one native render parameter in the caller's arena, stores an int type code and a data
 * pointer in it, and exposes the result as struct.
 */
package fr.zalsaro.mpv.ffm

import java.lang.foreign.Arena
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemoryLayout.PathElement
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout
import java.lang.invoke.VarHandle

class mpv_render_param(
    arena: Arena,
    type: Int,
    data: MemorySegment,
) {

    companion object {
        /**
         * The four padding bytes after type place data at offset 8, which keeps the pointer 8-byte
         * aligned on 64-bit targets as structLayout demands.
         */
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("type"),
            MemoryLayout.paddingLayout(4).withoutName(),
            ValueLayout.ADDRESS.withName("data"),
        ).withName("mpv_render_param")

        val TYPE: VarHandle =
            LAYOUT.varHandle(PathElement.groupElement("type"))

        val DATA: VarHandle =
            LAYOUT.varHandle(PathElement.groupElement("data"))
    }

    val struct: MemorySegment

    init {
        val cStruct = arena.allocate(LAYOUT)
        TYPE.set(cStruct, 0L, type)
        DATA.set(cStruct, 0L, data)

        struct = cStruct
    }
}
