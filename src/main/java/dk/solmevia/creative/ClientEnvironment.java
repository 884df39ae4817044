/*
 * Answers the builder's environment queries from the running client: world and player presence,
 * game mode and operator status, height limits, chunk residency, container tallies, and which
 * recorded cells still hold their placed state. Every call re-reads Minecraft.getInstance(), so
 * nothing about the world is cached and a missing level or player gives a neutral answer such as
 * false, null, zero or an empty array. Container tallies in singleplayer read the integrated
 * server's chunks on its own thread, and in multiplayer read the client's chunks. Both paths share
 * the box filter in blockEntities and the content test in hasContents.
 */
package dk.solmevia.creative;

import dk.solmevia.compat.BlockEntities;
import dk.solmevia.compat.Keys;
import dk.solmevia.compat.Levels;
import dk.solmevia.compat.Ops;
import dk.solmevia.creative.builds.Containers;
import dk.solmevia.creative.builds.Environment;
import dk.solmevia.ghost.progress.BlockMatch;
import dk.solmevia.world.AreaBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Environment} backed by the live vanilla client, read through {@code Minecraft.getInstance()}.
 * The connection context is supplied by the caller.
 */
final class ClientEnvironment implements Environment {

	private static final Logger LOG = LoggerFactory.getLogger("architect");
	/**
	 * Applied to the current client on each context() call, and its result is returned unchanged,
	 * null included.
	 */
	private final Function<Minecraft, @Nullable String> context;

	ClientEnvironment(Function<Minecraft, @Nullable String> context) {
		this.context = context;
	}

	private static Minecraft mc() {
		return Minecraft.getInstance();
	}

	@Override public boolean inWorld() {
		return mc().level != null && mc().player != null;
	}

	@Override public boolean creative() {
		MultiPlayerGameMode gm = mc().gameMode;
		LocalPlayer player = mc().player;
		return gm != null && player != null
			&& gm.getPlayerMode() == GameType.CREATIVE && player.getAbilities().instabuild;
	}

	@Override public boolean singleplayer() {
		return mc().hasSingleplayerServer();
	}

	@Override public boolean operator() {
		LocalPlayer player = mc().player;
		return player != null && Ops.isGamemaster(player);
	}

	@Override public @Nullable String context() {
		return context.apply(mc());
	}

	@Override public @Nullable BlockPos playerPos() {
		LocalPlayer player = mc().player;
		return player == null ? null : player.blockPosition();
	}

	@Override public int minY() {
		ClientLevel level = mc().level;
		return level == null ? 0 : Levels.minY(level);
	}

	@Override public int maxY() {
		ClientLevel level = mc().level;
		// Paired with minY's 0, a missing level yields an empty height range whose max lies below
		// its min.
		return level == null ? -1 : Levels.maxY(level);
	}

	@Override public boolean chunksLoaded(AreaBounds box, int marginChunks) {
		ClientLevel level = mc().level;
		if (level == null) return false;
		// Block coordinates become chunk coordinates by flooring division by 16, so x -1 lands in
		// chunk -1. For example, a box spanning x 0..31 with a margin of 1 checks chunks -1..2.
		int cx0 = SectionPos.blockToSectionCoord(box.minX()) - marginChunks;
		int cz0 = SectionPos.blockToSectionCoord(box.minZ()) - marginChunks;
		int cx1 = SectionPos.blockToSectionCoord(box.maxX()) + marginChunks;
		int cz1 = SectionPos.blockToSectionCoord(box.maxZ()) + marginChunks;
		// The false argument asks only for a chunk already present at FULL status, without loading
		// it. One absent chunk fails the whole check.
		for (int cx = cx0; cx <= cx1; cx++)
			for (int cz = cz0; cz <= cz1; cz++)
				if (level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false) == null) return false;
		return true;
	}

	@Override public CompletableFuture<Containers> containers(AreaBounds box) {
		return containers(box, p -> true);
	}

	/**
	 * Singleplayer: tally on the integrated server thread against the server's block entities.
	 * Multiplayer: tally the client's block entities; containers count as unknown there, since the
	 * client may not know their contents.
	 */
	@Override public CompletableFuture<Containers> containers(AreaBounds box, Predicate<BlockPos> touched) {
		ClientLevel level = mc().level;
		if (level == null) return CompletableFuture.completedFuture(Containers.NONE);
		IntegratedServer sp = mc().getSingleplayerServer();
		if (sp != null) {
			// The dimension is read here on the calling thread, so the task on the server thread
			// touches no client state.
			ResourceKey<Level> dimension = level.dimension();
			// The integrated server is the executor, so server chunks and block entities are read
			// on the server's own thread.
			return CompletableFuture.supplyAsync(() -> {
				ServerLevel sl = sp.getLevel(dimension);
				// Throwing here completes the returned future exceptionally rather than returning
				// a tally.
				if (sl == null) throw new IllegalStateException("dimension " + Keys.id(dimension) + " is not loaded on the integrated server");
				// getChunkNow returns only chunks already loaded on the server. Absent ones are
				// skipped by blockEntities, so they add nothing to the count.
				long backed = blockEntities(box, (cx, cz) -> sl.getChunkSource().getChunkNow(cx, cz)).stream()
					.filter(be -> touched.test(be.getBlockPos()))
					.filter(be -> hasContents(be, sl.registryAccess()))
					.count();
				// The server knows every container's contents, so the unknown count is always zero
				// on this path.
				return new Containers((int) backed, 0);
			}, sp);
		}
		int withItems = 0, unknown = 0;
		for (BlockEntity be : blockEntities(box,
				(cx, cz) -> level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false))) {
			if (!touched.test(be.getBlockPos())) continue;
			// A client-side container is counted as unknown whatever it appears to hold, and never
			// reaches hasContents.
			if (be instanceof Container) {
				unknown++;
			} else {
				// A lectern with a book counts as holding content.
				if (be.getBlockState().getOptionalValue(LecternBlock.HAS_BOOK).orElse(false)
					|| hasContents(be, level.registryAccess())) withItems++;
			}
		}
		return CompletableFuture.completedFuture(new Containers(withItems, unknown));
	}

	/**
	 * True when a block entity holds any item or unrolled loot, or otherwise differs from a fresh
	 * entity of the same block at the same position. A failure to serialize counts as content.
	 */
	static boolean hasContents(BlockEntity be, HolderLookup.Provider registries) {
		if (BlockEntities.hasUnrolledLoot(be)) return true;
		// A container answers by emptiness alone and never reaches the snapshot comparison below.
		if (be instanceof Container c) return !c.isEmpty();
		BlockState state = be.getBlockState();
		if (!(state.getBlock() instanceof EntityBlock eb)) return false;
		BlockEntity fresh = eb.newBlockEntity(be.getBlockPos(), state);
		// A block that creates no fresh entity has nothing to compare against and counts as empty.
		if (fresh == null) return false;
		try {
			// Any difference between the live entity's saved data and a fresh one's at the same
			// position counts as content.
			return !be.saveWithoutMetadata(registries).equals(fresh.saveWithoutMetadata(registries));
		} catch (RuntimeException e) {
			return true; // fail closed
		}
	}

	@Override public long[] stillAsPlaced(long[] cells, String[] states) {
		ClientLevel level = mc().level;
		// No loaded world: report no cell as still placed.
		if (level == null) return new long[0];
		// Each block state is one shared instance, so an identity map serializes each distinct
		// state only once.
		Map<BlockState, String> names = new IdentityHashMap<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Sized for the case where every cell matches, then trimmed. With five cells of which
		// three match, a three-element array comes back in input order.
		long[] out = new long[cells.length];
		int n = 0;
		for (int i = 0; i < cells.length; i++) {
			// Each cell is a packed block position, decoded into the reused mutable position.
			BlockState actual = level.getBlockState(pos.set(cells[i]));
			// Air must still be air; anything else is compared with BlockMatch.samePlaced.
			boolean same = "minecraft:air".equals(states[i])
				? actual.isAir()
				: !actual.isAir()
					&& BlockMatch.samePlaced(states[i], names.computeIfAbsent(actual, BlockStateParser::serialize));
			if (same) out[n++] = cells[i];
		}
		return Arrays.copyOf(out, n);
	}

	/** Chunk lookup by chunk coordinates; null when the chunk isn't available. */
	interface Chunks { @Nullable LevelChunk get(int cx, int cz); }

	/**
	 * Block entities positioned within {@code box} from the chunks that {@code chunks} returns,
	 * read from each chunk's block-entity map.
	 */
	static List<BlockEntity> blockEntities(AreaBounds box, Chunks chunks) {
		List<BlockEntity> out = new ArrayList<>();
		// Walks only the chunks covering the box, with no margin. Each chunk's entities are then
		// filtered on all three axes, because a chunk spans more than the box.
		for (int cx = SectionPos.blockToSectionCoord(box.minX()); cx <= SectionPos.blockToSectionCoord(box.maxX()); cx++)
			for (int cz = SectionPos.blockToSectionCoord(box.minZ()); cz <= SectionPos.blockToSectionCoord(box.maxZ()); cz++) {
				LevelChunk chunk = chunks.get(cx, cz);
				// An absent chunk is skipped silently, so its block entities are left out of the
				// result.
				if (chunk == null) continue;
				for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
					BlockPos p = e.getKey();
					if (p.getX() >= box.minX() && p.getX() <= box.maxX()
						&& p.getY() >= box.minY() && p.getY() <= box.maxY()
						&& p.getZ() >= box.minZ() && p.getZ() <= box.maxZ()) {
						out.add(e.getValue());
					}
				}
			}
		return out;
	}
}
