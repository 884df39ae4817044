// Stand-in for the Architect backend's schematic reader (stubs/): only what the stand-in servers need.
package standin.backend;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * A small reader of .litematic files (gzip NBT): the enclosing size and how many of each block
 * state the regions hold, decoded from each region's palette and packed block-state array.
 */
final class Litematic {
    private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");
    /** Blocks that are no item: skipped in a materials list. */
    private static final Set<String> NO_ITEM = Set.of("minecraft:water", "minecraft:lava", "minecraft:fire",
            "minecraft:soul_fire", "minecraft:bubble_column", "minecraft:moving_piston", "minecraft:piston_head");

    /** One palette entry: block name and its properties. */
    record State(String name, Map<String, String> properties) {}

    final int sizeX, sizeY, sizeZ;
    /** The lowest corner of all regions, relative to the schematic's origin. */
    final int[] min;
    /** Count per palette state, air included. */
    final Map<State, Long> counts;

    private Litematic(int[] min, int sx, int sy, int sz, Map<State, Long> counts) {
        this.min = min;
        this.sizeX = sx;
        this.sizeY = sy;
        this.sizeZ = sz;
        this.counts = counts;
    }

    /** Non-air blocks. */
    long blocks() {
        return counts.entrySet().stream().filter(e -> !AIR.contains(e.getKey().name()))
                .mapToLong(Map.Entry::getValue).sum();
    }

    /** Blocks whose name is one of {@code names}. */
    long count(String... names) {
        Set<String> s = Set.of(names);
        return counts.entrySet().stream().filter(e -> s.contains(e.getKey().name()))
                .mapToLong(Map.Entry::getValue).sum();
    }

    /** Items needed to build it, most first: one per block, upper halves and bed heads not counted. */
    Map<String, Long> materials() {
        Map<String, Long> out = new LinkedHashMap<>();
        for (var e : counts.entrySet()) {
            String n = e.getKey().name();
            Map<String, String> p = e.getKey().properties();
            if (AIR.contains(n) || NO_ITEM.contains(n) || "upper".equals(p.get("half")) || "head".equals(p.get("part"))) continue;
            String item = n.replace("wall_torch", "torch").replace("_wall_sign", "_sign")
                    .replace("_wall_banner", "_banner").replace("redstone_wire", "redstone");
            out.merge(item, e.getValue(), Long::sum);
        }
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(out.entrySet());
        sorted.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        Map<String, Long> result = new LinkedHashMap<>();
        sorted.forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }

    /** Reads a .litematic file's bytes. */
    @SuppressWarnings("unchecked")
    static Litematic read(byte[] data) throws IOException {
        Map<String, Object> root;
        try (var in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readByte() != 10) throw new IOException("the root tag is not a compound");
            in.readUTF();
            root = (Map<String, Object>) tag(in, 10);
        }
        if (!(root.get("Regions") instanceof Map<?, ?> regions) || regions.isEmpty()) throw new IOException("no regions");
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        Map<State, Long> counts = new LinkedHashMap<>();
        for (Object r : regions.values()) {
            Map<String, Object> region = (Map<String, Object>) r;
            int[] pos = xyz(region.get("Position")), size = xyz(region.get("Size"));
            for (int a = 0; a < 3; a++) {
                min[a] = Math.min(min[a], pos[a] + (size[a] < 0 ? size[a] + 1 : 0));
                max[a] = Math.max(max[a], pos[a] + (size[a] > 0 ? size[a] - 1 : 0));
            }
            List<State> palette = new ArrayList<>();
            for (Object o : (List<Object>) region.get("BlockStatePalette")) {
                Map<String, Object> e = (Map<String, Object>) o;
                Map<String, String> props = new LinkedHashMap<>();
                if (e.get("Properties") instanceof Map<?, ?> p) p.forEach((k, v) -> props.put((String) k, String.valueOf(v)));
                palette.add(new State((String) e.get("Name"), props));
            }
            long volume = Math.abs((long) size[0] * size[1] * size[2]);
            long[] states = (long[]) region.get("BlockStates");
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.size() - 1)));
            long mask = (1L << bits) - 1;
            long[] perIndex = new long[palette.size()];
            for (long i = 0; i < volume; i++) {
                long bit = i * bits;
                int start = (int) (bit >>> 6), end = (int) ((bit + bits - 1) >>> 6), off = (int) (bit & 63);
                long v = start == end ? states[start] >>> off
                        : (states[start] >>> off) | (states[end] << (64 - off));
                int idx = (int) (v & mask);
                if (idx >= palette.size()) throw new IOException("a block refers past the palette");
                perIndex[idx]++;
            }
            for (int p = 0; p < perIndex.length; p++) {
                if (perIndex[p] > 0) counts.merge(palette.get(p), perIndex[p], Long::sum);
            }
        }
        return new Litematic(min, max[0] - min[0] + 1, max[1] - min[1] + 1, max[2] - min[2] + 1, counts);
    }

    @SuppressWarnings("unchecked")
    private static int[] xyz(Object o) throws IOException {
        if (!(o instanceof Map<?, ?> m)) throw new IOException("a region lacks Position or Size");
        Map<String, Object> c = (Map<String, Object>) m;
        return new int[] {((Number) c.get("x")).intValue(), ((Number) c.get("y")).intValue(), ((Number) c.get("z")).intValue()};
    }

    /** One NBT payload of the given tag type. */
    private static Object tag(DataInputStream in, int type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> in.readNBytes(in.readInt());
            case 8 -> in.readUTF();
            case 9 -> {
                int inner = in.readByte(), n = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(tag(in, inner));
                yield list;
            }
            case 10 -> {
                Map<String, Object> c = new LinkedHashMap<>();
                for (int t; (t = in.readByte()) != 0; ) c.put(in.readUTF(), tag(in, t));
                yield c;
            }
            case 11 -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield a;
            }
            case 12 -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                yield a;
            }
            default -> throw new IOException("unknown NBT tag " + type);
        };
    }
}
