/*
 * Reads a native property record during construction. It copies the name into a UTF-8 string, the
 * format code into an Int and the data pointer into a raw segment, and it keeps no reference to
 * the source segment.
 */
package fr.zalsaro.mpv.ffm

import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemoryLayout.PathElement
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout
import java.lang.invoke.VarHandle
import java.nio.charset.StandardCharsets

class mpv_event_property(
    segment: MemorySegment,
) {

    companion object {
        /**
         * On 64-bit targets, name takes bytes 0–7 and format takes bytes 8–11. The padding then
         * moves data to offset 16, so the pointer stays 8-byte aligned as structLayout requires.
         */
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withName("name"),
            ValueLayout.JAVA_INT.withName("format"),
            MemoryLayout.paddingLayout(4).withoutName(),
            ValueLayout.ADDRESS.withName("data"),
        ).withName("mpv_event_property")

        val NAME: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("name"))

        val FORMAT: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("format"))

        val DATA: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("data"))
    }

    val name: String =
        (NAME.get(segment, 0L) as MemorySegment).reinterpret(Long.MAX_VALUE).getString(0L, StandardCharsets.UTF_8)

    val format: Int =
        FORMAT.get(segment, 0L) as Int

    /**
     * The pointer comes back as a zero-length segment, so a reader must reinterpret it before
     * reading through it.
     */
    val data: MemorySegment =
        DATA.get(segment, 0L) as MemorySegment
}
