/*
 * Declares a Kotlin model of mpv client data: error codes, value formats, typed property values,
 * log levels, event ids and events, all nested in one namespace object. Property values form a
 * tree, because the node variants map names to further Property values. Events are a sealed
 * hierarchy whose id is derived from the concrete subtype, and Unknown carries any id that has no
 * dedicated class.
 */
package fr.zalsaro.mpv

object Mpv {
    /**
     * Wraps the raw string id so that it can be passed wherever the core TrackId interface is
     * expected.
     */
    data class TrackId(val value: String) : fr.zalsaro.core.entities.TrackId

    enum class Error {
        Success,
        EventQueueFull,
        NoMem,
        Uninitialized,
        InvalidParameter,
        OptionNotFound,
        OptionFormat,
        OptionError,
        PropertyNotFound,
        PropertyFormat,
        PropertyUnavailable,
        PropertyError,
        Command,
        LoadingFailed,
        AoInitFailed,
        VoInitFailed,
        NothingToPlay,
        UnknownFormat,
        Unsupported,
        NotImplemented,
        Generic
    }

    enum class Format {
        None,
        String,
        OsdString,
        Flag,
        Int64,
        Double,
        Node,
        NodeArray,
        NodeMap,
        ByteArray
    }


    /**
     * The nested value classes reuse names like String, Double and ByteArray, which shadow the
     * Kotlin types inside this interface; that is why their fields spell out kotlin.String,
     * kotlin.Double and kotlin.ByteArray. None is a singleton that stands for the absence of a
     * value.
     */
    sealed interface Property {
        data object None : Property
        @JvmInline
        value class OsdString(val value: kotlin.String) : Property

        @JvmInline
        value class String(val value: kotlin.String) : Property

        @JvmInline
        value class Flag(val value: Boolean) : Property

        @JvmInline
        value class Int64(val value: Long) : Property

        @JvmInline
        value class Double(val value: kotlin.Double) : Property

        /**
         * Node, NodeMap and NodeArray each hold a map from names to Property, so a value can nest
         * to any depth.
         */
        @JvmInline
        value class Node(val value: Map<kotlin.String, Property>) : Property

        @JvmInline
        value class NodeMap(val value: Map<kotlin.String, Property>) : Property

        @JvmInline
        value class NodeArray(val value: Map<kotlin.String, Property>) : Property

        @JvmInline
        value class ByteArray(val value: kotlin.ByteArray) : Property
    }

    enum class LogLevel {
        None,
        Fatal,
        Error,
        Warn,
        Info,
        V,
        Debug,
        Trace
    }

    enum class EventId {
        None,
        Shutdown,
        LogMessage,
        GetPropertyReply,
        SetPropertyReply,
        CommandReply,
        StartFile,
        EndFile,
        FileLoaded,
        Idle,
        Tick,
        ClientMessage,
        VideoReconfig,
        AudioReconfig,
        Seek,
        PlaybackRestart,
        PropertyChange,
        QueueOverflow,
        Hook
    }

    enum class EndFileReason {
        EndOfFile,
        Stop,
        Quit,
        Error,
        Redirect
    }

    sealed interface Event {
        /**
         * The id is derived by matching the concrete subtype rather than stored, so the four
         * dedicated events cannot report a mismatched id. Unknown declares its own id, which
         * overrides this getter; its branch here keeps the when exhaustive over the sealed
         * interface.
         */
        val id: EventId
            get() = when (this) {
                is Log -> EventId.LogMessage
                is PropertyChange -> EventId.PropertyChange
                is EndFile -> EventId.EndFile
                is StartFile -> EventId.StartFile
                is Unknown -> id
            }

        data class PropertyChange(val propertyName: String, val value: Property) :
            Event

        data class Log(
            val level: LogLevel,
            val prefix: String,
            val text: String
        ) : Event

        data class StartFile(val playlistEntryId: Long) : Event

        /**
         * Holds both why the file ended and an Error code, along with the playlist entry and
         * insert ids of that file.
         */
        data class EndFile(
            val reason: EndFileReason,
            val error: Error,
            val playlistEntryId: Long,
            val playlistInsertId: Long
        ) : Event

        /**
         * Covers any event kind without a dedicated class and keeps the id it was built with; for
         * example, Unknown(EventId.Seek).id is Seek.
         */
        data class Unknown(override val id: EventId) : Event

    }
}
