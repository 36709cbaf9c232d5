/*
 * Resizes a foreign segment to exactly the byte size of a value layout.
 */
package fr.zalsaro.mpv.utils

import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

fun MemorySegment.reinterpret(layout: ValueLayout): MemorySegment = reinterpret(layout.byteSize())
