/*
 * Decodes one native mpv_event struct into the library's Event model when the object is
 * constructed. The init block reads the event id and the data pointer. For the four event kinds it
 * decodes, it widens that pointer to the matching payload struct's size and passes it to that
 * struct's wrapper class, which reads the fields. Any other id becomes Event.Unknown. Property
 * changes in formats other than string, flag, int64 or double carry Property.None.
 */
package fr.zalsaro.mpv.ffm

import fr.zalsaro.mpv.Mpv
import fr.zalsaro.mpv.Mpv.Event
import fr.zalsaro.mpv.Mpv.EventId
import fr.zalsaro.mpv.Mpv.Format
import fr.zalsaro.mpv.Mpv.Property
import fr.zalsaro.mpv.utils.EndFileReason
import fr.zalsaro.mpv.utils.Error
import fr.zalsaro.mpv.utils.EventId
import fr.zalsaro.mpv.utils.Format
import fr.zalsaro.mpv.utils.LogLevel
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_DOUBLE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.VarHandle
import java.nio.charset.StandardCharsets

class mpv_event(segment: MemorySegment) {

    /**
     * The decoded event, assigned exactly once by the when expression in init.
     */
    val commonValue: Event

    companion object {
        /**
         * Field order must match the C struct. With 4-byte ints and an 8-byte long, event_id sits
         * at offset 0, error at 4, reply_userdata at 8 and data at 16.
         */
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            JAVA_INT.withName("event_id"), JAVA_INT.withName("error"),
            JAVA_LONG.withName("reply_userdata"), ADDRESS.withName("data")
        ).withName("mpv_event")

        /**
         * Each access builds a new handle from LAYOUT. Such a handle takes the segment plus a base
         * byte offset, so every read passes 0L.
         */
        private val EVENT_ID: VarHandle get() = LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("event_id"))
        private val ERROR: VarHandle get() = LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("error"))
        private val REPLY_USER_DATA: VarHandle get() = LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("reply_userdata"))
        private val DATA: VarHandle get() = LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("data"))
    }

    init {
        val eventId = Mpv.EventId(EVENT_ID[segment, 0L] as Int)
        // A pointer read through ADDRESS comes back as a zero-length segment, so each decoding
        // branch must reinterpret it to its payload size before reading fields.
        val data = DATA[segment, 0L] as MemorySegment
        // The event id picks the branch: a property-change id sends data to mpv_event_property,
        // while ids such as Idle or Seek keep only their id in Event.Unknown.
        commonValue = when(eventId) {
            EventId.None -> Event.Unknown(eventId)
            EventId.Shutdown -> Event.Unknown(eventId)
            EventId.LogMessage ->{
                val messageSegment = data.reinterpret(mpv_event_log_message.LAYOUT.byteSize())
                val message = mpv_event_log_message(messageSegment)
                Event.Log(Mpv.LogLevel(message.log_level), message.prefix, message.text)
            }
            EventId.GetPropertyReply -> Event.Unknown(eventId)
            EventId.SetPropertyReply -> Event.Unknown(eventId)
            EventId.CommandReply -> Event.Unknown(eventId)
            EventId.StartFile -> {
                val startFileSegment = data.reinterpret(mpv_event_start_file.LAYOUT.byteSize())
                val startFile = mpv_event_start_file(startFileSegment)
                Event.StartFile(startFile.playlistEntryId)
            }
            EventId.EndFile -> {
                val endFileSegment = data.reinterpret(mpv_event_end_file.LAYOUT.byteSize())
                val endFile = mpv_event_end_file(endFileSegment)
                // The raw reason and error ints are wrapped as they are. The insert count is not
                // carried into the event.
                Event.EndFile(
                    Mpv.EndFileReason(endFile.reason),
                    Mpv.Error(endFile.error),
                    endFile.playlist_entry_id,
                    endFile.playlist_insert_id
                )
            }
            EventId.FileLoaded -> Event.Unknown(eventId)
            EventId.Idle -> Event.Unknown(eventId)
            EventId.Tick -> Event.Unknown(eventId)
            EventId.ClientMessage -> Event.Unknown(eventId)
            EventId.VideoReconfig -> Event.Unknown(eventId)
            EventId.AudioReconfig -> Event.Unknown(eventId)
            EventId.Seek -> Event.Unknown(eventId)
            EventId.PlaybackRestart -> Event.Unknown(eventId)
            EventId.PropertyChange -> {
                val propertySegment = data.reinterpret(mpv_event_property.LAYOUT.byteSize())
                val property = mpv_event_property(propertySegment)

                // The format tag decides how the property's data pointer is dereferenced below.
                val format = Mpv.Format(property.format)
                val name = property.name
                val commonProperty = when(format){
                    Format.None -> Property.None
                    Format.String -> {
                        // data points to a char*, which is followed to the string itself
                        val data = property.data.reinterpret(ADDRESS.byteSize())
                        // The inner pointer also has zero length. Widening it to Long.MAX_VALUE
                        // lets getString scan forward to the terminating NUL byte, because the
                        // string's length is not known beforehand.
                        val dataPointer = data.get(ADDRESS, 0L)
                            .reinterpret(Long.MAX_VALUE)
                        Property.String(
                            dataPointer.getString(0L, StandardCharsets.UTF_8)
                        )
                    }
                    Format.OsdString -> Property.None
                    Format.Flag -> {
                        // mpv hands a flag over as a C int
                        val data = property.data.reinterpret(JAVA_INT.byteSize())
                        // Any non-zero int counts as true: 1 gives true, 0 gives false.
                        Property.Flag(data.get(JAVA_INT, 0L) != 0)
                    }
                    Format.Int64 -> {
                        val data = property.data.reinterpret(JAVA_LONG.byteSize())
                        Property.Int64(data.get(JAVA_LONG, 0L))
                    }
                    Format.Double -> {
                        val data = property.data.reinterpret(JAVA_DOUBLE.byteSize())
                        Property.Double(data.get(JAVA_DOUBLE, 0L))
                    }
                    // Node, node-array, node-map and byte-array formats are not decoded and are
                    // reported as Property.None, the same as an absent value.
                    Format.Node -> Property.None
                    Format.NodeArray -> Property.None

                    Format.NodeMap -> Property.None
                    Format.ByteArray -> Property.None
                }
                Event.PropertyChange(name, commonProperty)
            }
            EventId.QueueOverflow-> Event.Unknown(eventId)
            EventId.Hook -> Event.Unknown(eventId)
        }
    }
}
