// Stand-in replacement for MaLiLib's CompoundData (stubs/): only what Architect calls.
package fi.dy.masa.malilib.util.data.tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A named-value tree in the shape of NBT, kept apart from the game's tag classes. Values are
 * Byte, Short, Integer, Long, Float, Double, byte[], String, {@link ListData}, CompoundData,
 * int[] and long[], one per NBT type, so a conversion to and from NBT loses nothing.
 */
public final class CompoundData {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The NBT type id of a value, or -1 for a type that has none. */
    public static byte typeOf(Object v) {
        return switch (v) {
            case Byte b -> 1;
            case Short s -> 2;
            case Integer i -> 3;
            case Long l -> 4;
            case Float f -> 5;
            case Double d -> 6;
            case byte[] a -> 7;
            case String s -> 8;
            case ListData l -> 9;
            case CompoundData c -> 10;
            case int[] a -> 11;
            case long[] a -> 12;
            default -> -1;
        };
    }

    public Set<String> keySet() { return Collections.unmodifiableSet(values.keySet()); }
    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public boolean contains(String key) { return values.containsKey(key); }
    public @Nullable Object get(String key) { return values.get(key); }
    public void remove(String key) { values.remove(key); }

    /** Stores a value of one of the NBT-shaped types. */
    public CompoundData put(String key, Object value) {
        if (typeOf(value) < 0) throw new IllegalArgumentException("not an NBT value: " + value.getClass());
        values.put(key, value);
        return this;
    }

    public CompoundData putByte(String key, byte v) { return put(key, v); }
    public CompoundData putShort(String key, short v) { return put(key, v); }
    public CompoundData putInt(String key, int v) { return put(key, v); }
    public CompoundData putLong(String key, long v) { return put(key, v); }
    public CompoundData putFloat(String key, float v) { return put(key, v); }
    public CompoundData putDouble(String key, double v) { return put(key, v); }
    public CompoundData putString(String key, String v) { return put(key, v); }
    public CompoundData putIntArray(String key, int[] v) { return put(key, v); }
    public CompoundData putLongArray(String key, long[] v) { return put(key, v); }

    /** A number of any width, or the fallback. */
    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return values.get(key) instanceof Number n ? n.longValue() : fallback;
    }

    public @Nullable String getString(String key) {
        return values.get(key) instanceof String s ? s : null;
    }

    public @Nullable CompoundData getCompound(String key) {
        return values.get(key) instanceof CompoundData c ? c : null;
    }

    public @Nullable ListData getList(String key) {
        return values.get(key) instanceof ListData l ? l : null;
    }

    public long @Nullable [] getLongArray(String key) {
        return values.get(key) instanceof long[] a ? a : null;
    }

    public int @Nullable [] getIntArray(String key) {
        return values.get(key) instanceof int[] a ? a : null;
    }

    /** A deep copy. */
    public CompoundData copy() {
        CompoundData out = new CompoundData();
        values.forEach((k, v) -> out.values.put(k, copyValue(v)));
        return out;
    }

    static Object copyValue(Object v) {
        return switch (v) {
            case byte[] a -> a.clone();
            case int[] a -> a.clone();
            case long[] a -> a.clone();
            case ListData l -> l.copy();
            case CompoundData c -> c.copy();
            default -> v;
        };
    }

    static boolean valueEquals(Object a, Object b) {
        return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundData c) || !c.values.keySet().equals(values.keySet())) return false;
        for (var e : values.entrySet()) {
            if (!valueEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (var e : values.entrySet()) h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            String text = Arrays.deepToString(new Object[] {v});
            sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(text, 1, text.length() - 1);
        });
        return sb.append('}').toString();
    }
}
