// Stand-in replacement for MaLiLib's list data value (stubs/): only what Architect calls.
package fi.dy.masa.malilib.util.data.tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An NBT-shaped list: its element type id (0 when empty and untyped) and its values, each of
 * the kinds {@link CompoundData} holds.
 */
public final class ListData {
    private byte elementType;
    private final List<Object> values = new ArrayList<>();

    public ListData() {}

    public ListData(byte elementType) {
        this.elementType = elementType;
    }

    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public Object get(int i) { return values.get(i); }
    public List<Object> values() { return Collections.unmodifiableList(values); }

    /** Appends a value; the first value of an untyped list sets its element type. */
    public ListData add(Object value) {
        byte t = CompoundData.typeOf(value);
        if (t < 0) throw new IllegalArgumentException("not an NBT value: " + value.getClass());
        if (elementType == 0) elementType = t;
        values.add(value);
        return this;
    }

    public ListData copy() {
        ListData out = new ListData(elementType);
        for (Object v : values) out.values.add(CompoundData.copyValue(v));
        return out;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ListData l) || l.elementType != elementType || l.values.size() != values.size()) return false;
        for (int i = 0; i < values.size(); i++) {
            if (!CompoundData.valueEquals(values.get(i), l.values.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.deepHashCode(values.toArray()) * 31 + elementType;
    }

    @Override
    public String toString() {
        return java.util.Arrays.deepToString(values.toArray());
    }
}
