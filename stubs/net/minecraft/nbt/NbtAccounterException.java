// Stand-in for Minecraft's NbtAccounterException (stubs/): only what Architect calls.
package net.minecraft.nbt;

/** Thrown when an NBT read goes past its byte or depth limit. */
public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) { super(message); }
}
