/*
 * Copies one native log message record into Kotlin values. The constructor reads each field of the
 * given segment through handles built from LAYOUT, and it decodes the three string pointers as
 * UTF-8. Each value is read once, during construction. The segment is not kept, so the object
 * stays usable after the native memory is released.
 */
package fr.zalsaro.mpv.ffm

import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemoryLayout.PathElement
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout
import java.lang.invoke.VarHandle
import java.nio.charset.StandardCharsets

class mpv_event_log_message(
    segment: MemorySegment,
) {

    companion object {
        /**
         * Field order and types must match the native struct, because each handle finds its field
         * by name within this layout.
         */
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withName("prefix"),
            ValueLayout.ADDRESS.withName("level"),
            ValueLayout.ADDRESS.withName("text"),
            ValueLayout.JAVA_INT.withName("log_level"),
        ).withName("mpv_event_log_message")

        /**
         * Each of these getters builds a new handle from LAYOUT every time it is accessed.
         */
        private val PREFIX: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("prefix"))

        private val LEVEL: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("level"))

        private val TEXT: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("text"))

        private val LOG_LEVEL: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("log_level"))
    }

    // The struct holds pointers to NUL-terminated C strings of unknown size.
    val prefix: String =
        (PREFIX.get(segment, 0L) as MemorySegment).reinterpret(Long.MAX_VALUE).getString(0L, StandardCharsets.UTF_8)

    val level: String =
        (LEVEL.get(segment, 0L) as MemorySegment).reinterpret(Long.MAX_VALUE).getString(0L, StandardCharsets.UTF_8)

    val text: String =
        (TEXT.get(segment, 0L) as MemorySegment).reinterpret(Long.MAX_VALUE).getString(0L, StandardCharsets.UTF_8)

    val log_level: Int =
        LOG_LEVEL.get(segment, 0L) as Int
}
