package dk.solmevia.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** NBT accessors with fallbacks, and gzipped NBT reads. */
public final class Nbt {
    private Nbt() {}

    public static int intOr(CompoundTag tag, String key, int fallback) {
        // A missing key or a value of the wrong type yields fallback. byteOr and stringOr behave
        // the same way.
        return tag.getIntOr(key, fallback);
    }

    public static byte byteOr(CompoundTag tag, String key, byte fallback) {
        return tag.getByteOr(key, fallback);
    }

    public static String stringOr(CompoundTag tag, String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }

    /** Missing key or non-compound value yields an empty compound. */
    public static CompoundTag compoundOrEmpty(CompoundTag tag, String key) {
        return tag.getCompoundOrEmpty(key);
    }

    /** Missing index or non-compound entry yields an empty compound. */
    public static CompoundTag compoundOrEmpty(ListTag list, int index) {
        return list.getCompoundOrEmpty(index);
    }

    public static ListTag listOrEmpty(CompoundTag tag, String key) {
        return tag.getListOrEmpty(key);
    }

    public static long[] longArrayOrEmpty(CompoundTag tag, String key) {
        // Each miss allocates a new empty array, so an empty result is never shared between calls.
        return tag.getLongArray(key).orElse(new long[0]);
    }

    /** The tag's key set. */
    public static Set<String> keys(CompoundTag tag) {
        return tag.keySet();
    }

    /**
     * Reads gzipped NBT, bounded by {@code maxBytes}.
     */
    public static CompoundTag readCompressed(InputStream in, long maxBytes) throws IOException {
        // Going over maxBytes aborts the read with an exception instead of returning a partial
        // tag.
        return NbtIo.readCompressed(in, NbtAccounter.create(maxBytes));
    }

    /**
     * Same as the stream overload but reads from a file, with the same byte limit.
     */
    public static CompoundTag readCompressed(Path file, long maxBytes) throws IOException {
        return NbtIo.readCompressed(file, NbtAccounter.create(maxBytes));
    }

    /** Reads gzipped NBT with an unbounded accounter. */
    public static CompoundTag readCompressedUnlimited(InputStream in) throws IOException {
        // No byte limit applies, so the caller must already bound the input size.
        return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
    }
}
