package fr.zalsaro.core.utils

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

fun getCurrentPlatform(): Platform {
    val os = System.getProperty("os.name").lowercase()
    return when {
        os.startsWith("windows") -> Platform.Desktop.Windows
        os.startsWith("mac") -> Platform.Desktop.MacOS
        else -> Platform.Desktop.Linux
    }
}

/**
 * A NULL-terminated array of C strings, as mpv_command takes it; it lives as long as the arena.
 */
fun Arena.cStringArray(vararg strings: String): MemorySegment {
    val array = allocate(ValueLayout.ADDRESS, strings.size + 1L)
    strings.forEachIndexed { index, string -> array.setAtIndex(ValueLayout.ADDRESS, index.toLong(), allocateFrom(string)) }
    array.setAtIndex(ValueLayout.ADDRESS, strings.size.toLong(), MemorySegment.NULL)
    return array
}
