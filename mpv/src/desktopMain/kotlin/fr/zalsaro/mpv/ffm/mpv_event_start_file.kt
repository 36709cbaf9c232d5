/*
 * Wraps a native struct that holds a single 64-bit playlist entry id, which the constructor copies
 * out of the given segment.
 */
package fr.zalsaro.mpv.ffm

import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemoryLayout.PathElement
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout
import java.lang.invoke.VarHandle

class mpv_event_start_file(
    segment: MemorySegment,
) {

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("playlist_entry_id"),
        ).withName("mpv_event_start_file")

        val PLAYLIST_ENTRY_ID: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("playlist_entry_id"))
    }

    /**
     * The id is read once at offset 0, and the segment is not kept afterwards.
     */
    val playlistEntryId: Long =
        PLAYLIST_ENTRY_ID.get(segment, 0L) as Long
}
