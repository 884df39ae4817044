package dk.solmevia.permissions;

import com.google.gson.JsonObject;

import dk.solmevia.world.AreaBounds;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The four gated permission categories, their stable ids and the tool each
 * covers. The schematic save tool is gated by the same {@code exports}
 * category as {@code export_build}.
 */
public enum PermissionCategory {
  SCREENSHOTS("screenshots", "take_screenshot"),
  LARGE_READS("large-reads", "read_area"),
  GHOST_UPDATES("ghost-updates", "update_ghost"),
  EXPORTS("exports", "export_build");

  /** Schematic save tool; bound to {@link #EXPORTS}. */
  static final String SAVE_TOOL = "save_schematic";
  /** The largest read volume that is not a large read. */
  public static final long DEFAULT_READ_VOLUME = 79233L;

  public final String id;
  public final String tool;

  PermissionCategory(String id, String tool) {
    this.id = id;
    this.tool = tool;
  }

  /** The config key: the id with dashes replaced by underscores (ghost-updates → ghost_updates). */
  public String key() {
    return id.replace('-', '_');
  }

  /** The category with the given id, or null. */
  public static @Nullable PermissionCategory byId(@Nullable String id) {
    if (id == null) {
      return null;
    }
    // Trimmed and lower-cased before matching, so " Exports " finds EXPORTS.
    String s = id.strip().toLowerCase(Locale.ROOT);
    for (PermissionCategory c : values()) {
      if (c.id.equals(s)) {
        return c;
      }
    }
    return null;
  }

  /**
   * The category a tool call belongs to, or null when the tool is ungated. The
   * large-reads category covers only reads above {@link #DEFAULT_READ_VOLUME}.
   */
  public static @Nullable PermissionCategory of(String tool, @Nullable JsonObject args) {
    // Checked first because no constant lists the save tool.
    if (SAVE_TOOL.equals(tool)) {
      return EXPORTS;
    }
    for (PermissionCategory c : values()) {
      if (c.tool.equals(tool)) {
        // A read at or below DEFAULT_READ_VOLUME is ungated and returns null, not LARGE_READS.
        return c == LARGE_READS && !isLargeRead(args) ? null : c;
      }
    }
    return null;
  }

  static boolean isLargeRead(@Nullable JsonObject args) {
    if (args == null) {
      return false;
    }
    try {
      AreaBounds b = readBox(args);
      return b != null && b.volume() > DEFAULT_READ_VOLUME;
    } catch (RuntimeException e) {
      // Malformed args are not treated as a large read.
      return false;
    }
  }

  /**
   * The box a read is judged by: the agreed batch box when it holds the whole
   * requested read, else the requested box itself.
   */
  static @Nullable AreaBounds readBox(JsonObject args) {
    // Judging by the agreed batch box means small reads inside a large batch are still gated as
    // large reads.
    AreaBounds b = AreaBounds.fromArgs(args);
    CopyBatch batch = CopyBatch.of(args);
    AreaBounds whole = batch == null ? null : batch.boxAround(b);
    return whole != null ? whole : b;
  }
}
