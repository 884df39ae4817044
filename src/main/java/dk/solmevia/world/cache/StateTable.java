package dk.solmevia.world.cache;

import dk.solmevia.world.BlockGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ids a {@link CachedSection}'s palette means. One per cache, shared by everything: ids are
 * how a block is named everywhere here, so the grid, the cache and an observation's context
 * speak the same number without any of them going back to the game.
 *
 * Append-only. A section packed earlier names its cells with ids that must still resolve.
 */
public final class StateTable {

  private final List<String> keys = new ArrayList<>();
  private final List<BlockGrid.Kind> kinds = new ArrayList<>();
  private final Map<String, Integer> index = new HashMap<>();

  public synchronized int intern(String key, BlockGrid.Kind kind) {
    Integer i = index.get(key);
    if (i != null) return i;
    // Ids are list positions, dense from 0. Nothing is ever removed, so an id stays valid for the
    // life of the table.
    int id = keys.size();
    keys.add(key);
    kinds.add(kind);
    index.put(key, id);
    return id;
  }

  public synchronized String key(int id) {
    return keys.get(id);
  }

  public synchronized BlockGrid.Kind kind(int id) {
    return kinds.get(id);
  }

  /** {@link #key} without the properties - what a block is, as opposed to how it sits. */
  public String blockId(int id) {
    String k = key(id);
    // Everything from the first '[' onward is cut. For example,
    // "minecraft:oak_stairs[facing=north]" becomes "minecraft:oak_stairs".
    int b = k.indexOf('[');
    return b < 0 ? k : k.substring(0, b);
  }

  public synchronized int size() {
    return keys.size();
  }
}
