package dk.solmevia.world.cache;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dk.solmevia.world.AreaReader;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The single authority mapping block states to state ids.
 *
 * Ids are assigned here, once, and everything else looks them up. Resolving an id back to a state
 * is a cache over {@link StateTable#key}; a key that no longer parses resolves to air.
 */
public final class StateInterner {

  private static final Logger LOG = LoggerFactory.getLogger("architect");

  private final StateTable table;
  /** Identity-keyed: block states are singletons, so == is equality here. */
  private final Map<BlockState, Integer> ids = new IdentityHashMap<>();
  /** id -> state. Written once per id however many threads resolve it. */
  private final Map<Integer, BlockState> states = new ConcurrentHashMap<>();

  public StateInterner(StateTable table) {
    this.table = table;
  }

  public StateTable table() {
    return table;
  }

  /** Intern a state. Single-threaded: the identity map is not synchronized. */
  public int id(BlockState s) {
    Integer i = ids.get(s);
    if (i == null) {
      // The id is keyed by the serialized state string, so equal strings share one id across this
      // interner and the table.
      i = table.intern(BlockStateParser.serialize(s), AreaReader.kindOf(s));
      ids.put(s, i);
      // The reverse map is seeded here so that resolving a freshly interned id never goes through
      // the parser.
      states.put(i, s);
    }
    return i;
  }

  /** Resolve an id to a state. Safe from any thread; never returns null. */
  public BlockState state(int id) {
    // computeIfAbsent stores the parsed result, so each id is parsed at most once. The air
    // fallback is stored too, which means the warning logs once per id.
    return states.computeIfAbsent(id, this::parse);
  }

  private BlockState parse(int id) {
    String key = table.key(id);
    try {
      return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, key, false).blockState();
    } catch (CommandSyntaxException | RuntimeException e) {
      LOG.warn("Architect: cached block state '{}' no longer exists, reading it as air", key);
      return Blocks.AIR.defaultBlockState();
    }
  }
}
