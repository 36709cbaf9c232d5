/*
 * Resolves the native address of an OpenGL function from a NUL-terminated name segment, using each
 * desktop platform's own loader. Linux uses glXGetProcAddressARB, macOS asks CoreFoundation for
 * the OpenGL bundle, and Windows uses wglGetProcAddress with a fallback to opengl32's exports.
 * Each call creates its library lookups and downcall handles afresh. The caller's arena is used
 * only on macOS, for the bundle identifier string.
 */
package fr.zalsaro.mpv.utils

import fr.zalsaro.core.utils.Platform
import fr.zalsaro.core.utils.getCurrentPlatform

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_INT
import java.nio.charset.StandardCharsets

fun getOpenGlProcAddress(arena: Arena, name: MemorySegment): MemorySegment {
    val linker = Linker.nativeLinker()

    // The cast throws ClassCastException when the current platform is not a Platform.Desktop.
    return when (getCurrentPlatform() as Platform.Desktop) {
        Platform.Desktop.Linux -> {
            // libGL.so.1 stays loaded for the rest of the process, like CoreFoundation below.
            val gl = SymbolLookup.libraryLookup("libGL.so.1", Arena.global())
            val glXGetProcAddressARB = linker.downcallHandle(
                gl.find("glXGetProcAddressARB").orElseThrow(),
                FunctionDescriptor.of(ADDRESS, ADDRESS)
            )
            // The Linux result is returned unchanged, with no fallback for a missing symbol.
            glXGetProcAddressARB(name) as MemorySegment
        }
        Platform.Desktop.MacOS -> {
            val cf =
                SymbolLookup.libraryLookup("/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation", Arena.global())

            val cfBundleGetFunctionPointerForName = linker.downcallHandle(
                cf.find("CFBundleGetFunctionPointerForName").orElseThrow(),
                FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS)
            )

            val cfBundleGetBundleWithIdentifier = linker.downcallHandle(
                cf.find("CFBundleGetBundleWithIdentifier").orElseThrow(),
                FunctionDescriptor.of(ADDRESS, ADDRESS)
            )

            val cfStringCreateWithCString = linker.downcallHandle(
                cf.find("CFStringCreateWithCString").orElseThrow(),
                FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, JAVA_INT)
            )

            val cfRelease = linker.downcallHandle(
                cf.find("CFRelease").orElseThrow(),
                FunctionDescriptor.ofVoid(ADDRESS)
            )

            val kCfAllocatorDefault = MemorySegment.NULL
            val kCfStringEncodingASCII = 0x600

            // The encoding constant is passed straight through, so the name is read as ASCII
            // bytes.
            val cfName = cfStringCreateWithCString(kCfAllocatorDefault, name, kCfStringEncodingASCII) as MemorySegment
            // This buffer lives in the caller's arena and is freed when that arena closes, not
            // here.
            val opengl = arena.allocateFrom("com.apple.opengl", StandardCharsets.US_ASCII)
            val identifier = cfStringCreateWithCString(kCfAllocatorDefault, opengl, kCfStringEncodingASCII)

            // The bundle reference is not released, unlike the two strings created above.
            val bundle = cfBundleGetBundleWithIdentifier(identifier) as MemorySegment
            // The returned pointer is a zero-length segment, and NULL if the symbol is not found.
            // Both strings were created here, so both are released once the lookup is done.
            (cfBundleGetFunctionPointerForName(bundle, cfName) as MemorySegment)
                .also { cfRelease(identifier); cfRelease(cfName) }
        }

        Platform.Desktop.Windows -> {
            // opengl32.dll stays loaded for the whole process, which keeps the fallback lookup
            // below valid.
            val opengl32 = SymbolLookup.libraryLookup("opengl32.dll", Arena.global())
            val wglGetProcAddress = linker.downcallHandle(
                opengl32.find("wglGetProcAddress").orElseThrow(),
                FunctionDescriptor.of(ADDRESS, ADDRESS)
            )
            val address = wglGetProcAddress(name) as MemorySegment
            // wglGetProcAddress gives NULL, 1, 2, 3 or -1 for the GL 1.1 functions, which
            // opengl32 exports itself.
            if (address.address() in -1L..3L) {
                // reinterpret(Long.MAX_VALUE) lets getString read past the zero length of name up
                // to its NUL terminator. If opengl32 does not export that name either, NULL is
                // returned.
                opengl32.find(name.reinterpret(Long.MAX_VALUE).getString(0, StandardCharsets.US_ASCII))
                    .orElse(MemorySegment.NULL)
            } else address
        }
    }
}
