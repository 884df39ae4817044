package dk.solmevia.world.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dk.solmevia.world.AreaBounds;
import dk.solmevia.world.BlockGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What changed between two reads of a view's blocks - a diff, not just a tally.
 *
 * "placed" lists what is now in the world that the baseline did not have, "removed" the reverse.
 * Changes of state only (same block id, different properties) are counted separately rather than
 * listed.
 *
 * Totals and samples rather than a full diff keep the report small. Every block counted is exactly
 * counted; the top-six cap only decides which names appear individually.
 */
public final class ChangeReport {

  /** Ids listed per side, the rest folded into "other". */
  public static final int TOP_BLOCKS = 6;

  /** Bounding boxes reported. */
  public static final int MAX_BOXES = 3;

  /** Sample positions, first found - enough to point at. */
  public static final int MAX_SAMPLES = 4;

  private final StateTable table;
  private final AreaBounds box;

  private int count;
  private int stateOnly;
  private int comparedSections;
  private final Map<String, Integer> placed = new HashMap<>();
  private final Map<String, Integer> removed = new HashMap<>();
  /** One {minx,miny,minz,maxx,maxy,maxz,count} per changed section - merged when reported. */
  private final List<int[]> boxes = new ArrayList<>();
  private final List<String> samples = new ArrayList<>();

  public ChangeReport(StateTable table, AreaBounds box) {
    this.table = table;
    this.box = box;
  }

  /** Feed one section pair (baseline, fresh). Only the part inside the viewed area counts. */
  public void compare(CachedSection before, CachedSection after) {
    comparedSections++;
    // Two uniform sections of the same id cannot differ, so they are skipped without a cell walk.
    if (before.uniform() && after.uniform() && before.uniformId() == after.uniformId()) return;

    // Coordinates come from the fresh section. The baseline is taken to be the same section.
    long key = after.key();
    int ox = Sections.x(key) << 4;
    int oy = Sections.y(key) << 4;
    int oz = Sections.z(key) << 4;
    // The viewed area is clipped to this section and converted to local 0-15 coordinates. For
    // example, with ox = 32 and the area spanning x 40-100, x runs 8-15. If the area misses the
    // section on any axis, the low bound exceeds the high bound and the loops do not run.
    int x0 = Math.max(box.minX(), ox) - ox;
    int x1 = Math.min(box.maxX(), ox + 15) - ox;
    int y0 = Math.max(box.minY(), oy) - oy;
    int y1 = Math.min(box.maxY(), oy + 15) - oy;
    int z0 = Math.max(box.minZ(), oz) - oz;
    int z1 = Math.min(box.maxZ(), oz + 15) - oz;

    int[] bb = null;
    for (int y = y0; y <= y1; y++) {
      for (int z = z0; z <= z1; z++) {
        for (int x = x0; x <= x1; x++) {
          int i = CachedSection.index(x, y, z);
          int from = before.get(i);
          int to = after.get(i);
          if (from == to) continue;
          String fromId = name(from);
          String toId = name(to);
          // Same block but different properties counts as a state-only change. It never reaches
          // count, the boxes or the samples.
          if (fromId.equals(toId)) {
            stateOnly++;
            continue;
          }
          count++;
          // Air is left out of placed and removed, but the change still counts in count and in the
          // boxes.
          if (!fromId.equals("air")) removed.merge(fromId, 1, Integer::sum);
          if (!toId.equals("air")) placed.merge(toId, 1, Integer::sum);
          int wx = ox + x, wy = oy + y, wz = oz + z;
          // Slot 6 counts the changes inside this box.
          if (bb == null) bb = new int[]{wx, wy, wz, wx, wy, wz, 0};
          else {
            bb[0] = Math.min(bb[0], wx);
            bb[1] = Math.min(bb[1], wy);
            bb[2] = Math.min(bb[2], wz);
            bb[3] = Math.max(bb[3], wx);
            bb[4] = Math.max(bb[4], wy);
            bb[5] = Math.max(bb[5], wz);
          }
          bb[6]++;
          if (samples.size() < MAX_SAMPLES) {
            samples.add(wx + "," + wy + "," + wz + " " + fromId + ">" + toId);
          }
        }
      }
    }
    // At most one box is recorded per section, and only if something in it changed.
    if (bb != null) boxes.add(bb);
  }

  /** Plain id without the minecraft namespace; any air kind is "air". The diff itself is block-id-granular. */
  private String name(int id) {
    if (table.kind(id) == BlockGrid.Kind.AIR) return "air";
    String b = table.blockId(id);
    return b.startsWith("minecraft:") ? b.substring("minecraft:".length()) : b;
  }

  public int count() {
    return count;
  }

  public int stateOnly() {
    return stateOnly;
  }

  public int comparedSections() {
    return comparedSections;
  }

  /** Fold the two boxes with the least dilation together until {@code max} is left (boxes only grow). */
  static List<int[]> mergeBoxes(List<int[]> in, int max) {
    List<int[]> list = new ArrayList<>();
    // Boxes are cloned so reporting never mutates the recorded boxes, and toJson can run
    // repeatedly.
    for (int[] b : in) list.add(b.clone());
    // Free merges first: any boxes touching or overlapping become one.
    boolean merged = true;
    while (merged) {
      merged = false;
      outer:
      for (int i = 0; i < list.size(); i++) {
        for (int j = i + 1; j < list.size(); j++) {
          if (touch(list.get(i), list.get(j))) {
            list.set(i, union(list.get(i), list.get(j)));
            list.remove(j);
            merged = true;
            // The scan restarts after each merge because indices shift and the union may now touch
            // earlier boxes.
            break outer;
          }
        }
      }
    }
    while (list.size() > max) {
      int bi = 0, bj = 1;
      long best = Long.MAX_VALUE;
      for (int i = 0; i < list.size(); i++) {
        for (int j = i + 1; j < list.size(); j++) {
          // The cost of a merge is the empty volume it adds. For example, two single blocks at x=0
          // and x=3 make a 4x1x1 union, which costs 4 - 1 - 1 = 2.
          long grow = volume(union(list.get(i), list.get(j))) - volume(list.get(i)) - volume(list.get(j));
          if (grow < best) {
            best = grow;
            bi = i;
            bj = j;
          }
        }
      }
      list.set(bi, union(list.get(bi), list.get(bj)));
      list.remove(bj);
    }
    return list;
  }

  /** Overlapping or adjacent - no gap between them on any axis. */
  private static boolean touch(int[] a, int[] b) {
    // The +1 makes boxes with no gap between them count as touching.
    return a[0] <= b[3] + 1 && b[0] <= a[3] + 1
        && a[1] <= b[4] + 1 && b[1] <= a[4] + 1
        && a[2] <= b[5] + 1 && b[2] <= a[5] + 1;
  }

  private static int[] union(int[] a, int[] b) {
    return new int[]{
        Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
        Math.max(a[3], b[3]), Math.max(a[4], b[4]), Math.max(a[5], b[5]),
        a[6] + b[6]
    };
  }

  private static long volume(int[] a) {
    // The product is computed in long so that large boxes do not overflow int.
    return (long) (a[3] - a[0] + 1) * (a[4] - a[1] + 1) * (a[5] - a[2] + 1);
  }

  public JsonObject toJson() {
    JsonObject o = new JsonObject();
    o.addProperty("count", count);
    if (stateOnly > 0) o.addProperty("state_only", stateOnly);
    if (count > 0) {
      o.add("placed", top(placed));
      o.add("removed", top(removed));
      JsonArray bs = new JsonArray();
      for (int[] b : mergeBoxes(boxes, MAX_BOXES)) {
        JsonObject j = new JsonObject();
        j.add("min", xyz(b[0], b[1], b[2]));
        j.add("max", xyz(b[3], b[4], b[5]));
        j.addProperty("count", b[6]);
        bs.add(j);
      }
      o.add("boxes", bs);
      JsonArray ss = new JsonArray();
      samples.forEach(ss::add);
      o.add("samples", ss);
    }
    if (count == 0) o.addProperty("note", "nothing changed in the re-read parts");
    return o;
  }

  /** Top ids by count with a stable tiebreak, the rest folded into one "other" number. */
  private static JsonObject top(Map<String, Integer> counts) {
    List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
    // Ties are broken by name ascending, so equal counts come out in the same order every time.
    list.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
        .thenComparing(Map.Entry.comparingByKey()));
    JsonObject o = new JsonObject();
    int other = 0;
    for (int i = 0; i < list.size(); i++) {
      if (i < TOP_BLOCKS) o.addProperty(list.get(i).getKey(), list.get(i).getValue());
      else other += list.get(i).getValue();
    }
    if (other > 0) o.addProperty("other", other);
    return o;
  }

  private static JsonObject xyz(int x, int y, int z) {
    JsonObject o = new JsonObject();
    o.addProperty("x", x);
    o.addProperty("y", y);
    o.addProperty("z", z);
    return o;
  }
}
