/*
 * Turns an Observation and its RunInfo into the JSON summary, keeping the encoded size at or under
 * MAX_BYTES. The public build tries up to four verbosity levels in turn. It measures each result
 * with size and returns the first one that fits. Every level runs the same private build, which
 * writes the box, timing, context, optional buckets, acted cells, stuck components, totals and
 * notes. Helpers such as map, cellJson and round1 normalize ids and numbers. The class is
 * stateless, so calls share nothing.
 */
package dk.solmevia.observe;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dk.solmevia.util.Gsons;
import dk.solmevia.world.AreaBounds;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The {@code observe} JSON summary, compacting an {@link Observation} to stay
 * under a fixed encoded size. Optional sections are trimmed step by step until
 * the summary fits.
 */
public final class ObserveSummary {

  /** Hard ceiling on the encoded summary. */
  public static final int MAX_BYTES = 24 * 1024;
  /**
   * Per-level caps: the full level uses 40 acted cells and 20 stuck entries, and the first shrink
   * step cuts these to 15 and 10.
   */
  static final int MAX_CELLS = 40;
  static final int MAX_STUCK = 20;

  /**
   * size measures the UTF-8 bytes of this Gson's output, so the limit holds for this encoding, not
   * for a pretty-printed form.
   */
  private static final Gson GSON = Gsons.PLAIN;
  /**
   * Allows 1 to 32 letters, digits, spaces, dots, underscores, parentheses, plus signs or hyphens;
   * brand uses matches(), so the whole string must fit.
   */
  private static final Pattern BRAND = Pattern.compile("[A-Za-z0-9 ._()+-]{1,32}");

  /** How the run ended. */
  public enum Ended {
    /** The run finished normally. */
    COMPLETE("complete"),
    /** The time limit was reached. */
    TIME_LIMIT("time_limit"),
    /** The player went away. */
    AWAY("player_away");

    /**
     * The string written to the summary's "ended" field.
     */
    final String id;
    Ended(String id) { this.id = id; }
  }

  /** Facts about the run that the observation itself does not hold. */
  public record RunInfo(Ended ended, int seconds, double observedSeconds, int sampleTicks, int chunksLoadedMin, int chunks, @Nullable String dimension, boolean singleplayer, @Nullable String brand, long dayTime, boolean raining, int viewDistance, int simulationDistance, double playerDistanceStart, double playerDistanceAvg, double playerDistanceMax, int awaySeconds, String source, List<String> notes) {
  }

  private ObserveSummary() {
  }

  /** The summary: full fidelity first, then progressively shorter. */
  public static JsonObject build(Observation o, RunInfo r) {
    // Full level: up to 40 cells, 20 stuck entries, 12 buckets, and per-bucket changes.
    JsonObject out = build(o, r, MAX_CELLS, MAX_STUCK, 12, true);
    if (size(out) <= MAX_BYTES) {
      return out;
    }
    // Shrink steps: fewer cells and stuck samples, then neither of them and no
    // per-bucket changes, then no timeline buckets at all.
    out = build(o, r, 15, MAX_STUCK / 2, 12, true);
    if (size(out) <= MAX_BYTES) {
      return out;
    }
    // Third level drops cells and stuck entries, and full=false removes bucket changes and adds
    // the shortened note. Caller notes and totals are kept at every level.
    out = build(o, r, 0, 0, 12, false);
    if (size(out) <= MAX_BYTES) {
      return out;
    }
    // The last level is returned without being measured, so it is the result even when it still
    // exceeds MAX_BYTES.
    return build(o, r, 0, 0, 0, false);
  }

  /**
   * Serializes the whole object on each call, so one build may encode the summary up to four
   * times.
   */
  static int size(JsonObject o) {
    return GSON.toJson(o).getBytes(StandardCharsets.UTF_8).length;
  }

  private static JsonObject build(Observation o, RunInfo r, int maxCells, int maxStuck, int maxBuckets, boolean full) {
    JsonObject out = new JsonObject();

    // --- what we saw ---------------------------------------------------------
    AreaBounds b = o.box();
    JsonObject box = new JsonObject();
    box.add("min", xyz(b.minX(), b.minY(), b.minZ()));
    box.add("max", xyz(b.maxX(), b.maxY(), b.maxZ()));
    box.addProperty("source", sourceId(r.source()));
    out.add("box", box);
    out.addProperty("seconds", r.seconds());
    out.addProperty("observed_s", round1(r.observedSeconds()));
    long ticks = o.ticks();
    out.addProperty("ticks", ticks);
    // Ticks per observed second, capped at 20: 1180 ticks over 60.0 s gives 19.67, then 19.7. A
    // zero or negative observed time gives 0.0 and avoids dividing by zero.
    out.addProperty("tps", r.observedSeconds() > 0 ? round1(Math.min(20.0, ticks / r.observedSeconds())) : 0.0);
    out.addProperty("sample_ticks", r.sampleTicks());
    out.addProperty("samples", o.samples);
    // True for TIME_LIMIT and AWAY.
    out.addProperty("partial", r.ended() != Ended.COMPLETE);
    out.addProperty("ended", r.ended().id);
    JsonObject covered = new JsonObject();
    covered.addProperty("chunks_loaded", r.chunksLoadedMin());
    covered.addProperty("of", r.chunks());
    out.add("covered", covered);

    out.add("context", context(r));

    // --- timeline buckets ------------------------------------------------------
    if (maxBuckets > 0) {
      JsonArray buckets = new JsonArray();
      long bt = o.bucketTicks();
      List<Observation.Bucket> bs = o.bucketsSoFar();
      // Keeps only the first maxBuckets buckets, so later ones are dropped rather than merged.
      for (int i = 0; i < bs.size() && i < maxBuckets; i++) {
        Observation.Bucket k = bs.get(i);
        JsonObject j = new JsonObject();
        // Bucket start in seconds at 20 ticks per second, in long arithmetic: i=3 with bt=200
        // gives 600/20 = 30.0.
        j.addProperty("t0", round1(i * bt / 20.0));
        j.add("items", map(k.items));
        j.add("mobs", map(k.mobs));
        j.addProperty("collected", k.collected);
        j.addProperty("deaths", k.deaths);
        if (full) {
          j.add("changes", map(k.changes));
        }
        buckets.add(j);
      }
      out.add("buckets", buckets);
    }

    // --- machines that acted -----------------------------------------------------
    List<Observation.Cell> cells = o.cells();
    if (maxCells > 0) {
      JsonArray arr = new JsonArray();
      // Cells with no changes are left out. The rest sort by changes descending, then by earliest
      // first: (5, first 40) comes before (5, first 90), which comes before (3, first 10). The
      // filter keeps changes positive, so negating them cannot overflow.
      cells.stream()
          .filter(c -> c.changes > 0)
          .sorted(Comparator.comparingInt((Observation.Cell c) -> -c.changes)
              .thenComparingLong(c -> c.first))
          .limit(maxCells)
          .forEach(c -> {
            JsonObject j = cellJson(c);
            j.addProperty("changes", c.changes);
            j.addProperty("first", c.first);
            j.addProperty("last", c.last);
            arr.add(j);
          });
      out.add("cells", arr);
    }
    if (maxStuck > 0) {
      // Movers that never moved are only reported when some block changed during the run.
      JsonArray stuck = stuck(cells, o.blockChanges > 0, maxStuck);
      // The stuck key is omitted when empty, while cells is written even as an empty array.
      if (!stuck.isEmpty()) {
        out.add("stuck", stuck);
      }
    }

    // --- outcome totals -----------------------------------------------------------
    out.add("totals", totals(o));

    // --- notes ------------------------------------------------------------------
    JsonArray notes = new JsonArray();
    for (String n : r.notes()) {
      notes.add(n);
    }
    if (o.entityCapHit()) {
      notes.add("too many entities in the box: some were not tracked");
    }
    if (!full) {
      notes.add("summary shortened to fit the size limit");
    }
    // Marks the collected counts as an estimate.
    notes.add("collected = items that vanished next to a hopper or hopper minecart (estimate; containers are not read)");
    out.add("notes", notes);

    return out;
  }

  /** Run context; included at every verbosity level. */
  private static JsonObject context(RunInfo r) {
    JsonObject c = new JsonObject();
    c.addProperty("singleplayer", r.singleplayer());
    // A null dimension is reported as "other".
    c.addProperty("dimension", r.dimension() == null ? "other" : Observation.cleanId(r.dimension()));
    // server_brand appears only for non-singleplayer runs and goes through brand validation.
    if (!r.singleplayer()) {
      c.addProperty("server_brand", brand(r.brand()));
    }
    // floorMod folds any day time into 0 to 23999, negatives included: 50000 becomes 2000 and
    // -1000 becomes 23000.
    c.addProperty("time_of_day", Math.floorMod(r.dayTime(), 24000L));
    c.addProperty("raining", r.raining());
    c.addProperty("view_distance", r.viewDistance());
    c.addProperty("simulation_distance", r.simulationDistance());
    JsonObject d = new JsonObject();
    d.addProperty("start", round1(r.playerDistanceStart()));
    d.addProperty("avg", round1(r.playerDistanceAvg()));
    d.addProperty("max", round1(r.playerDistanceMax()));
    c.add("player_distance", d);
    c.addProperty("away_s", r.awaySeconds());
    return c;
  }

  private static JsonObject totals(Observation o) {
    JsonObject t = new JsonObject();
    t.add("items_in", map(o.itemsIn));
    t.add("collected", map(o.collected));
    t.addProperty("items_out_of_box", o.itemsOutOfBox);
    t.addProperty("items_vanished_other", o.itemsVanishedOther);
    t.addProperty("items_picked_by_player", o.itemsPickedByPlayer);
    t.addProperty("items_unseen_away", o.itemsUnseenAway);
    t.addProperty("items_alive_end", o.itemsAlive());
    t.addProperty("items_loose_end", o.looseItems());
    t.add("mobs_seen", map(o.mobsSeen));
    t.addProperty("mobs_alive_end", o.mobsAlive());
    t.addProperty("mobs_died", o.mobsDied);
    t.addProperty("mobs_gone", o.mobsGone);
    t.addProperty("mobs_left_box", o.mobsLeftBox);
    t.addProperty("max_cramming", o.maxCramming);
    t.addProperty("block_changes", o.blockChanges);
    t.add("changes", map(o.changesByKind));
    return t;
  }

  /**
   * Components that never changed: first those active the whole run, then —
   * only when some block changed at all — movers that never moved.
   */
  private static JsonArray stuck(List<Observation.Cell> cells, boolean activity, int max) {
    JsonArray out = new JsonArray();
    cells.stream()
        .filter(c -> c.component && c.changes == 0 && Boolean.TRUE.equals(c.initialActive))
        .sorted(Comparator.comparingInt((Observation.Cell c) -> c.x)
            .thenComparingInt(c -> c.y)
            .thenComparingInt(c -> c.z))
        .limit(max)
        .forEach(c -> {
          JsonObject j = cellJson(c);
          // Hoppers that stayed active are reported as locked, and every other kind as powered.
          j.addProperty("why", c.kind.equals("hopper") ? "locked_whole_time" : "powered_whole_time");
          out.add(j);
        });
    if (activity) {
      cells.stream()
          .filter(c -> c.component && c.changes == 0 && !Boolean.TRUE.equals(c.initialActive) && Observation.MOVERS.contains(c.kind))
          .sorted(Comparator.comparingInt((Observation.Cell c) -> c.x)
              .thenComparingInt(c -> c.y)
              .thenComparingInt(c -> c.z))
          .limit(Math.max(0, max - out.size()))
          .forEach(c -> {
            JsonObject j = cellJson(c);
            j.addProperty("why", "never_changed");
            out.add(j);
          });
    }
    return out;
  }

  private static JsonObject cellJson(Observation.Cell c) {
    JsonObject j = new JsonObject();
    j.addProperty("x", c.x);
    j.addProperty("y", c.y);
    j.addProperty("z", c.z);
    j.addProperty("kind", Observation.cleanId(c.kind));
    return j;
  }

  private static JsonObject map(Map<String, Integer> m) {
    JsonObject j = new JsonObject();
    // Entries are written largest count first, and JsonObject keeps insertion order. If two keys
    // clean to the same id, the later, smaller-or-equal count replaces the earlier.
    m.entrySet().stream()
        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
        .forEach(e -> j.addProperty(Observation.cleanId(e.getKey()), e.getValue()));
    return j;
  }

  private static JsonArray xyz(int x, int y, int z) {
    JsonArray a = new JsonArray();
    a.add(x);
    a.add(y);
    a.add(z);
    return a;
  }

  /**
   * Validated value: 1–32 identifier/display characters, else "unknown", so
   * an unexpected brand string is never passed through.
   */
  static String brand(@Nullable String brand) {
    if (brand == null) {
      return "unknown";
    }
    // Surrounding whitespace is stripped before the check, so "  Name  " is kept as "Name". A
    // 40-character brand or one with other characters becomes "unknown".
    String s = brand.strip();
    return BRAND.matcher(s).matches() ? s : "unknown";
  }

  private static String sourceId(String source) {
    // The three known sources pass through unchanged, and any other value is reported as "args".
    return switch (source) {
      case "args", "litematica_selection", "around_player" -> source;
      default -> "args";
    };
  }

  private static double round1(double v) {
    // Rounds to one decimal: 12.345 becomes 123.45, which rounds to 123 and then gives 12.3. NaN
    // or an infinite value gives 0.0, so no non-finite number reaches the JSON.
    return Double.isFinite(v) ? Math.round(v * 10.0) / 10.0 : 0.0;
  }

}
