/*
 * Declares native bindings to libmpv's client API as static JVM methods whose bodies live outside
 * Kotlin. create returns a Long handle, and every context, command, option, property, log and
 * observer call takes that handle as its first argument. awaitNextEvent returns the sealed Event
 * type, and a PropertyChange event carries its value as a sealed Property.
 */
package fr.zalsaro.mpv.jni

/**
 * libmpv's client API
 */
internal object MpvJni {
    // Context
    @JvmStatic external fun create(): Long
    @JvmStatic external fun release(handle: Long): Long
    @JvmStatic external fun initialize(handle: Long): Int
    @JvmStatic external fun wakeup(handle: Long)

    // Instance
    @JvmStatic external fun newGlobalRef(obj: Any): Long
    /**
     * A JNI global reference keeps its object reachable until it is deleted, so each value from
     * newGlobalRef needs a matching deleteGlobalRef.
     */
    @JvmStatic external fun deleteGlobalRef(ref: Long): Long

    // Command
    @JvmStatic external fun command(handle: Long, commands: Array<String>): Int
    /**
     * command passes each argument as its own array element, while commandString passes the whole
     * command as one string.
     */
    @JvmStatic external fun commandString(handle: Long, command: String): Int

    // Options
    @JvmStatic external fun setOptionString(handle: Long, name: String, data: String): Int
    @JvmStatic external fun setOptionInt64(handle: Long, name: String, data: Long): Int
    @JvmStatic external fun setOptionDouble(handle: Long, name: String, data: Double): Int
    @JvmStatic external fun setOptionFlag(handle: Long, name: String, data: Boolean): Int

    // Properties
    @JvmStatic external fun setPropertyString(handle: Long, name: String, value: String): Int
    @JvmStatic external fun setPropertyInt64(handle: Long, name: String, value: Long): Int
    @JvmStatic external fun setPropertyDouble(handle: Long, name: String, value: Double): Int
    @JvmStatic external fun setPropertyFlag(handle: Long, name: String, data: Boolean): Int
    @JvmStatic external fun getPropertyString(handle: Long, name: String): String
    @JvmStatic external fun getPropertyInt64(handle: Long, name: String): Long
    @JvmStatic external fun getPropertyDouble(handle: Long, name: String): Double
    @JvmStatic external fun getPropertyFlag(handle: Long, name: String): Boolean

    // Log
    @JvmStatic external fun setLogLevel(handle: Long, level: String): Int

    // Observers
    @JvmStatic external fun observeProperty(handle: Long, name: String, format: Int): Int

    /**
     * Waits for the next event, up to [timeoutSeconds].
     */
    @JvmStatic
    @Throws(NullPointerException::class)
    external fun awaitNextEvent(handle: Long, timeoutSeconds: Double): Event

    /**
     * Inside Property, the nested String and Double classes shadow the Kotlin types, so their
     * wrapped values spell out kotlin.String and kotlin.Double. None is the case with no value.
     */
    sealed interface Property {
        data object None : Property
        @JvmInline value class OsdString(val value: kotlin.String) : Property
        @JvmInline value class String(val value: kotlin.String) : Property
        @JvmInline value class Flag(val value: Boolean) : Property
        @JvmInline value class Int64(val value: Long) : Property
        @JvmInline value class Double(val value: kotlin.Double) : Property
    }

    sealed interface Event {
        /**
         * Pairs the changed property's name with its typed value.
         */
        data class PropertyChange(val propertyName: kotlin.String, val value: Property) : Event
        data class Log(val level: Int, val prefix: kotlin.String, val text: kotlin.String) : Event
        data class StartFile(val playlistEntryId: Long) : Event
        data class EndFile(
            val reason: Int,
            val error: Int,
            val playlistEntryId: Long,
            val playlistInsertId: Long,
        ) : Event
        /**
         * Keeps the raw event id for events that have no case of their own.
         */
        data class Unknown(internal val id: Int) : Event
    }
}
