// Stand-in for Minecraft's CompoundTag (stubs/): only what Architect calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A named-value map, kept in insertion order. */
public final class CompoundTag implements Tag {
    /**
     * A LinkedHashMap, so keySet, toString and write follow insertion order; Minecraft's
     * CompoundTag holds a HashMap, whose iteration order is not insertion order.
     */
    private final Map<String, Tag> tags;

    public CompoundTag() { this.tags = new LinkedHashMap<>(); }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public @Nullable Tag get(String key) { return tags.get(key); }
    public @Nullable Tag put(String key, Tag value) { return tags.put(key, value); }
    public void remove(String key) { tags.remove(key); }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag oc && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(oc);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    public void putByte(String k, byte v) { tags.put(k, NumericTag.ofByte(v)); }
    public void putInt(String k, int v) { tags.put(k, NumericTag.ofInt(v)); }
    public void putLong(String k, long v) { tags.put(k, NumericTag.ofLong(v)); }
    public void putString(String k, String v) { tags.put(k, StringTag.valueOf(v)); }
    public void putIntArray(String k, int[] v) { tags.put(k, new ArrayTag(v)); }
    public void putLongArray(String k, long[] v) { tags.put(k, new ArrayTag(v)); }

    private Optional<Number> num(String k) {
        return tags.get(k) instanceof NumericTag n ? Optional.of(n.value()) : Optional.empty();
    }

    public Optional<Byte> getByte(String k) { return num(k).map(Number::byteValue); }
    public Optional<Integer> getInt(String k) { return num(k).map(Number::intValue); }
    public Optional<Long> getLong(String k) { return num(k).map(Number::longValue); }
    public Optional<Boolean> getBoolean(String k) { return num(k).map(n -> n.byteValue() != 0); }
    public Optional<String> getString(String k) { return tags.get(k) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(String k) { return tags.get(k) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public Optional<ListTag> getList(String k) { return tags.get(k) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }

    public Optional<int[]> getIntArray(String k) {
        return tags.get(k) instanceof ArrayTag a && a.array() instanceof int[] v ? Optional.of(v) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String k) {
        return tags.get(k) instanceof ArrayTag a && a.array() instanceof long[] v ? Optional.of(v) : Optional.empty();
    }

    public byte getByteOr(String k, byte d) { return getByte(k).orElse(d); }
    public int getIntOr(String k, int d) { return getInt(k).orElse(d); }
    public long getLongOr(String k, long d) { return getLong(k).orElse(d); }
    public String getStringOr(String k, String d) { return getString(k).orElse(d); }
    public CompoundTag getCompoundOrEmpty(String k) { return getCompound(k).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String k) { return getList(k).orElseGet(ListTag::new); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
