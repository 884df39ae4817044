// Stand-in replacement for MaLiLib's DataConverterNbt (stubs/): only what Architect calls.
package fi.dy.masa.malilib.util.data.tag.converter;

import fi.dy.masa.malilib.util.data.tag.CompoundData;
import fi.dy.masa.malilib.util.data.tag.ListData;

import java.util.Map;

import net.minecraft.nbt.ArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jspecify.annotations.Nullable;

/** Converts between {@link CompoundData} and the game's CompoundTag, type for type. */
public final class DataConverterNbt {
    private DataConverterNbt() {}

    public static CompoundTag toVanillaCompound(CompoundData data) {
        CompoundTag out = new CompoundTag();
        for (String key : data.keySet()) {
            Object v = data.get(key);
            if (v != null) out.put(key, toTag(v));
        }
        return out;
    }

    public static CompoundData fromVanillaCompound(CompoundTag tag) {
        CompoundData out = new CompoundData();
        for (Map.Entry<String, Tag> e : tag.entrySet()) {
            Object v = fromTag(e.getValue());
            if (v != null) out.put(e.getKey(), v);
        }
        return out;
    }

    private static Tag toTag(Object v) {
        return switch (v) {
            case Byte b -> NumericTag.ofByte(b);
            case Short s -> NumericTag.ofShort(s);
            case Integer i -> NumericTag.ofInt(i);
            case Long l -> NumericTag.ofLong(l);
            case Float f -> NumericTag.ofFloat(f);
            case Double d -> NumericTag.ofDouble(d);
            case byte[] a -> new ArrayTag(a.clone());
            case int[] a -> new ArrayTag(a.clone());
            case long[] a -> new ArrayTag(a.clone());
            case String s -> StringTag.valueOf(s);
            case CompoundData c -> toVanillaCompound(c);
            case ListData l -> {
                ListTag list = new ListTag();
                for (Object e : l.values()) list.add(toTag(e));
                yield list;
            }
            default -> throw new IllegalArgumentException("not an NBT value: " + v.getClass());
        };
    }

    private static @Nullable Object fromTag(Tag t) {
        return switch (t) {
            case CompoundTag c -> fromVanillaCompound(c);
            case StringTag s -> s.value();
            case NumericTag n -> switch (n.getId()) {
                case Tag.TAG_BYTE -> n.value().byteValue();
                case Tag.TAG_SHORT -> n.value().shortValue();
                case Tag.TAG_INT -> n.value().intValue();
                case Tag.TAG_LONG -> n.value().longValue();
                case Tag.TAG_FLOAT -> n.value().floatValue();
                default -> n.value().doubleValue();
            };
            case ArrayTag a -> switch (a.array()) {
                case byte[] b -> b.clone();
                case int[] i -> i.clone();
                case long[] l -> l.clone();
                default -> null;
            };
            case ListTag l -> {
                ListData out = new ListData(l.elementType());
                for (Tag e : l) {
                    Object v = fromTag(e);
                    if (v != null) out.add(v);
                }
                yield out;
            }
            default -> null;
        };
    }
}
