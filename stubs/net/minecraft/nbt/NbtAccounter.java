// Stand-in for Minecraft's NbtAccounter (stubs/): only what Architect calls.
package net.minecraft.nbt;

/** Counts the bytes read and refuses input past its limit, and nesting past 512 levels. */
public final class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, 512); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }

    public void accountBytes(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("negative byte count");
        usage += bytes;
        if (usage > quota) throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: "
                + usage + " bytes where max allowed: " + quota);
    }

    public void accountBytes(long each, long count) { accountBytes(Math.multiplyExact(each, count)); }

    public void pushDepth() {
        if (++depth > maxDepth) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }

    /**
     * There is no floor check here, so depth can drop below zero; the game's NbtAccounter throws
     * when popping at the top level.
     */
    public void popDepth() { depth--; }
}
