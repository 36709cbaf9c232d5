/*
 * Fills a native struct with a function pointer and a ctx pointer. The function pointer is an
 * upcall stub, so native code that calls it reaches get_proc_address, which forwards to the
 * caller's lambda. The stub and the struct share the given arena, and ctx defaults to NULL.
 */
package fr.zalsaro.mpv.ffm

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemoryLayout.PathElement
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.VarHandle

class mpv_opengl_init_params(
    arena: Arena,
    private val getProcAddress: (ctx: MemorySegment, name: MemorySegment) -> MemorySegment,
    getProcAddressCtx: MemorySegment = MemorySegment.NULL,
) {

    companion object {
        val LAYOUT: StructLayout = MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withName("get_proc_address"),
            ValueLayout.ADDRESS.withName("get_proc_address_ctx"),
        )

        val GET_PROC_ADDRESS: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("get_proc_address"))

        val GET_PROC_ADDRESS_CTX: VarHandle
            get() = LAYOUT.varHandle(PathElement.groupElement("get_proc_address_ctx"))
    }

    val struct: MemorySegment

    /**
     * init finds this method by name and signature, so renaming it or changing its types makes
     * construction fail at runtime.
     */
    fun get_proc_address(ctx: MemorySegment, name: MemorySegment): MemorySegment {
        return getProcAddress(ctx, name)
    }

    init {
        // Binding the handle to this keeps the lambda reachable while the stub exists. An
        // exception that escapes getProcAddress during a native call terminates the JVM.
        val cStruct = arena.allocate(LAYOUT)
        // Native callback stub that forwards to get_proc_address on this instance.
        val get_proc_address = Linker.nativeLinker().upcallStub(
            MethodHandles.lookup().findVirtual(mpv_opengl_init_params::class.java, "get_proc_address", MethodType.methodType(MemorySegment::class.java, MemorySegment::class.java, MemorySegment::class.java)).bindTo(this),
            FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
            arena,
        )
        GET_PROC_ADDRESS.set(cStruct, 0L, get_proc_address)
        GET_PROC_ADDRESS_CTX.set(cStruct, 0L, getProcAddressCtx)

        struct = cStruct
    }
}
