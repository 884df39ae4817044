package dk.solmevia.permissions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.world.AreaBounds;

import org.jspecify.annotations.Nullable;

/**
 * The batch argument accepted by the read copy tools: an id, an optional
 * agreed box, a part count and an optional schematic name.
 */
public record CopyBatch(String id, @Nullable AreaBounds box, int parts, @Nullable String name) {

  /**
   * A valid id is 1 to 40 characters of letters, digits, underscore or dash.
   */
  static final int MAX_ID = 40;
  /** Longest horizontal side of an agreed batch. */
  static final int MAX_SIDE_XZ = 1024;
  /** Tallest agreed batch. */
  static final int MAX_SIDE_Y = 384;
  /** Largest number of parts a batch may be split into. */
  static final int MAX_PARTS = 8;

  /**
   * Reads the {@code batch} argument of a tool call, or null when it is absent
   * or malformed.
   */
  public static @Nullable CopyBatch of(@Nullable JsonObject args) {
    JsonElement e = args == null ? null : args.get("batch");
    if (e == null || !e.isJsonObject()) {
      return null;
    }
    JsonObject o = e.getAsJsonObject();
    String id = string(o.get("id"));
    if (id == null || id.isEmpty() || id.length() > MAX_ID || !id.matches("[A-Za-z0-9_-]+")) {
      return null;
    }
    AreaBounds box;
    try {
      // A missing box yields null here, but a malformed one throws, and that rejects the whole
      // batch.
      box = AreaBounds.fromArgs(o);
    } catch (RuntimeException ex) {
      return null;
    }
    // An oversized agreed box makes the whole batch invalid.
    if (box != null && (box.sizeX() > MAX_SIDE_XZ || box.sizeZ() > MAX_SIDE_XZ || box.sizeY() > MAX_SIDE_Y)) {
      return null;
    }
    int parts = 0;
    JsonElement p = o.get("parts");
    // A non-numeric or absent parts value leaves parts at 0. A numeric value outside 0..8 rejects
    // the batch.
    if (p != null && p.isJsonPrimitive() && p.getAsJsonPrimitive().isNumber()) {
      parts = p.getAsInt();
      if (parts < 0 || parts > MAX_PARTS) {
        return null;
      }
    }
    // A missing or non-string name becomes null.
    return new CopyBatch(id, box, parts, string(o.get("name")));
  }

  /**
   * The agreed box when it holds the requested read box whole, else null.
   */
  public @Nullable AreaBounds boxAround(@Nullable AreaBounds read) {
    // Returns null unless both boxes exist and the agreed box contains the read box.
    return box != null && read != null && box.contains(read) ? box : null;
  }

  private static @Nullable String string(@Nullable JsonElement e) {
    return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
  }
}
