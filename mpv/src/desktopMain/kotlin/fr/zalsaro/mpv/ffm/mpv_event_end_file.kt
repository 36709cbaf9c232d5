/*
 * Reads an mpv_event_end_file struct from a MemorySegment and copies each field into a Kotlin
 * property at construction. The segment must therefore already span LAYOUT.byteSize(), which the
 * caller's reinterpret ensures.
 */
package fr.zalsaro.mpv.ffm

import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.VarHandle

class mpv_event_end_file(segment: MemorySegment) {
    val reason: Int = REASON[segment, 0L] as Int

    //enum mpv_error
    val error: Int = ERROR[segment, 0L] as Int

    val playlist_entry_id: Long = PLAYLIST_ENTRY_ID[segment, 0L] as Long

    val playlist_insert_id: Long = PLAYLIST_INSERT_ID[segment, 0L] as Long
    val playlist_insert_num_entries: Int = PLAYLIST_INSERT_NUM_ENTRIES[segment, 0L] as Int

    companion object {
        /**
         * Field order mirrors the C struct. The two ints fill offsets 0 and 4, the longs sit at 8
         * and 16, and the last int at 24, so the longs stay 8-byte aligned without padding.
         */
        val LAYOUT = MemoryLayout.structLayout(
            JAVA_INT.withName("reason"), JAVA_INT.withName("error"),
            JAVA_LONG.withName("playlist_entry_id"), JAVA_LONG.withName("playlist_insert_id"),
            JAVA_INT.withName("playlist_insert_num_entries")
        ).withName("mpv_event_end_file")

        /**
         * Each access builds a new handle, which is read with the segment plus base offset 0L.
         */
        val REASON: VarHandle get() = LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("reason"))
        val ERROR: VarHandle get() = LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("error"))
        val PLAYLIST_ENTRY_ID: VarHandle get() = LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("playlist_entry_id"))
        val PLAYLIST_INSERT_ID: VarHandle get() = LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("playlist_insert_id"))
        val PLAYLIST_INSERT_NUM_ENTRIES: VarHandle get() = LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("playlist_insert_num_entries"))
    }
}
