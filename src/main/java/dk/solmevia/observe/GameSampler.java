/*
 * Feeds an Observation from the live client world. scan walks the box one column at a time,
 * reporting each non-air block with its id and active flag, and returns false when its deadline
 * passes so a later call resumes at the saved column. sample passes the items and mobs inside the
 * box, plus hopper minecarts near it, to Observation.sample, then reports how many of the box's
 * chunks are loaded. The column cursor and the reused lists belong to the instance, so each
 * instance serves one box.
 */
package dk.solmevia.observe;

import dk.solmevia.compat.Client;
import dk.solmevia.compat.Keys;
import dk.solmevia.compat.Levels;
import dk.solmevia.world.AreaBounds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.minecart.MinecartHopper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * In-game feed for {@link ObserveController}: scans the box in time-bounded slices
 * and samples the entities inside it.
 */
final class GameSampler implements ObserveController.Sampler {

    /** block → registry id, cached. */
    private static final Map<Block, String> IDS = new IdentityHashMap<>();

    /** Slack around the box in which hopper minecarts are picked up as collectors. */
    private static final double COLLECTOR_MARGIN = Observation.MINECART_REACH;

    private final AreaBounds box;
    private final AABB aabb;
    private final AABB collectorBox;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    // Cursored slice scan over the box's columns.
    private int nextX, nextZ;

    // Reused per sample to keep the tick path allocation-light.
    private final List<Observation.EntitySample> found = new ArrayList<>();
    private final List<Observation.Point> collectors = new ArrayList<>();

    GameSampler(AreaBounds box) {
        this.box = box;
        // Box maxima are inclusive block coordinates, so the upper corner gets one added: x 0..3
        // becomes 0.0..4.0, and an entity at x 3.9 standing in block 3 still lies inside.
        this.aabb = new AABB(box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
        // The box grows by 1.5 on every side, so a hopper minecart just outside it still counts as
        // a collector for items at the edge.
        this.collectorBox = aabb.inflate(COLLECTOR_MARGIN);
        this.nextX = box.minX();
        this.nextZ = box.minZ();
    }

    /**
     * The first lookup of a Block goes to the registry and later lookups reuse the cached string.
     * The cache is static and keyed by identity.
     */
    static String blockId(BlockState state) {
        Block b = state.getBlock();
        String id = IDS.get(b);
        if (id == null) {
            id = BuiltInRegistries.BLOCK.getKey(b).toString();
            IDS.put(b, id);
        }
        return id;
    }

    /** Is the block currently active? Disabled, extended, powered, lit, triggered or carrying power. */
    static boolean active(BlockState s) {
        // ENABLED decides alone: a block that has it is active exactly when it is not enabled, and
        // its other properties are never checked.
        if (s.hasProperty(BlockStateProperties.ENABLED)) return !s.getValue(BlockStateProperties.ENABLED);
        if (s.hasProperty(BlockStateProperties.EXTENDED) && s.getValue(BlockStateProperties.EXTENDED)) return true;
        if (s.hasProperty(BlockStateProperties.POWERED) && s.getValue(BlockStateProperties.POWERED)) return true;
        if (s.hasProperty(BlockStateProperties.LIT) && s.getValue(BlockStateProperties.LIT)) return true;
        if (s.hasProperty(BlockStateProperties.TRIGGERED) && s.getValue(BlockStateProperties.TRIGGERED)) return true;
        // Any nonzero power level counts, so wire at power 1 is active.
        return s.hasProperty(BlockStateProperties.POWER) && s.getValue(BlockStateProperties.POWER) > 0;
    }

    @Override
    public boolean scan(Observation obs, long deadlineNs) {
        ClientLevel level = Minecraft.getInstance().level;
        // Returning true reports the scan as complete, so the caller stops retrying when no world
        // is loaded.
        if (level == null) return true; // nothing left to see
        while (nextX <= box.maxX()) {
            // The deadline is checked before each column, so a column is never split. If time has
            // already run out, the call returns with no progress and leaves the cursor in place.
            if (System.nanoTime() >= deadlineNs) return false;
            int x = nextX, z = nextZ;
            // Columns in unloaded chunks are skipped, but the cursor still advances past them, so
            // they are not revisited. The shift floors negatives, so x -1 maps to chunk -1.
            if (level.hasChunk(x >> 4, z >> 4)) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    BlockState s = level.getBlockState(cursor.set(x, y, z));
                    if (!s.isAir()) obs.scanCell(x, y, z, blockId(s), active(s));
                }
            }
            // z runs innermost. Once nextX passes maxX, later calls return true at once.
            if (++nextZ > box.maxZ()) {
                nextZ = box.minZ();
                nextX++;
            }
        }
        return true;
    }

    @Override
    public ObserveController.Coverage sample(Observation obs, ObserveController.View view, boolean away) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return new ObserveController.Coverage(0, 0);

        found.clear();
        collectors.clear();
        for (Entity e : level.getEntities((Entity) null, collectorBox,
                e -> e instanceof ItemEntity || e instanceof Mob || e instanceof MinecartHopper)) {
            // Minecarts count as collectors wherever they are in the enlarged box. Items and mobs
            // count only if their position lies inside the unenlarged box.
            if (e instanceof MinecartHopper) {
                collectors.add(new Observation.Point(e.getX(), e.getY(), e.getZ()));
            } else if (aabb.contains(e.getX(), e.getY(), e.getZ())) {
                if (e instanceof ItemEntity it) {
                    found.add(new Observation.EntitySample(e.getId(), true,
                            BuiltInRegistries.ITEM.getKey(it.getItem().getItem()).toString(),
                            it.getItem().getCount(), e.getX(), e.getY(), e.getZ(), false));
                } else if (e instanceof Mob m) {
                    found.add(new Observation.EntitySample(e.getId(), false,
                            EntityType.getKey(e.getType()).toString(), 1,
                            e.getX(), e.getY(), e.getZ(), m.isDeadOrDying()));
                }
            }
        }

        // The predicate lets Observation tell an entity that only moved out of the box, and is
        // still loaded, from one that was removed.
        obs.sample(view.gameTime(), found, collectors, id -> {
            Entity e = level.getEntity(id);
            return e != null && !e.isRemoved();
        }, view.px(), view.py(), view.pz(), away);

        // Coverage: how many of the box's chunks were loaded this sample.
        int loaded = 0, of = 0;
        // Chunk ranges come from shifting the block bounds: x -5..20 covers chunks -1..1.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                of++;
                if (level.hasChunk(cx, cz)) loaded++;
            }
        }
        return new ObserveController.Coverage(loaded, of);
    }

    @Override
    public ObserveController.Context context() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        var conn = mc.getConnection();
        boolean sp = mc.hasSingleplayerServer();
        // The server brand is looked up only in multiplayer with a live connection; otherwise it
        // is null.
        @Nullable String brand = sp || conn == null ? null : Client.serverBrand(conn);
        // Without a level, the dimension is null, time and simulation distance are 0 and rain is
        // false. The render distance is still reported.
        if (level == null) {
            return new ObserveController.Context(null, sp, brand, 0, false,
                    mc.options.getEffectiveRenderDistance(), 0);
        }
        return new ObserveController.Context(Keys.id(level.dimension()).toString(), sp, brand,
                Levels.dayTime(level), level.isRaining(),
                mc.options.getEffectiveRenderDistance(), level.getServerSimulationDistance());
    }
}
