// Stand-in for Minecraft's ListTag (stubs/): only what Architect calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of tags. On disk all elements share one type. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.list.add(t.copy());
        return c;
    }

    /** The element type id, or TAG_END when empty. */
    public byte elementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }

    public Optional<String> getString(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public String getStringOr(int i, String d) { return getString(i).orElse(d); }

    public Optional<Integer> getInt(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? Optional.of(n.value().intValue()) : Optional.empty();
    }

    public int getIntOr(int i, int d) { return getInt(i).orElse(d); }
    public ListTag getListOrEmpty(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag(); }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    /**
     * Uses List.toString, which puts a space after each comma, as in [1, 2]; Minecraft prints list
     * tags as [1,2].
     */
    @Override public String toString() { return list.toString(); }
}
