package dk.solmevia.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dk.solmevia.compat.Client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Other players the client can see, snapshotted once and then sorted and filtered for the facts.
 * Spectators are excluded. mc-free beyond the snapshot, so the sort/filter logic is tested
 * directly.
 */
public final class NearbyPlayers {
    private NearbyPlayers() {
    }

    /** At most this many players are listed; the rest are only counted. */
    public static final int MAX_LISTED = 8;

    /** A seen player: UUID, profile name and block position. */
    public record Seen(UUID id, String name, int x, int y, int z) {
    }

    /** All non-spectator players in the level except {@code self}. */
    public static List<Seen> snapshot(ClientLevel level,
                                      LocalPlayer self) {
        List<Seen> out = new ArrayList<>();
        for (Player p : level.players()) {
            // Identity comparison drops the local player, and spectators never enter the snapshot.
            if (p == self || p.isSpectator()) continue;
            BlockPos pos = p.blockPosition();
            out.add(new Seen(p.getUUID(), Client.profileName(p.getGameProfile()),
                    pos.getX(), pos.getY(), pos.getZ()));
        }
        return out;
    }

    /**
     * The `nearby_players` array: nearest first (name breaks ties), at most {@link #MAX_LISTED},
     * {@code self} excluded. {@code self} may be null.
     */
    public static JsonArray toJson(List<Seen> seen, @Nullable UUID self,
                                   int fromX, int fromY, int fromZ) {
        JsonArray arr = new JsonArray();
        // A null self equals no UUID, so in that case nothing is filtered.
        seen.stream()
                .filter(s -> !s.id().equals(self))
                .sorted(Comparator.<Seen>comparingDouble(s -> dist(s, fromX, fromY, fromZ))
                        .thenComparing(Seen::name))
                .limit(MAX_LISTED)
                .forEach(s -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", s.name());
                    o.addProperty("x", s.x());
                    o.addProperty("y", s.y());
                    o.addProperty("z", s.z());
                    // The distance is rounded to the nearest whole block; an offset of (3, 0, 4)
                    // gives 5.
                    o.addProperty("distance", Math.round(dist(s, fromX, fromY, fromZ)));
                    arr.add(o);
                });
        return arr;
    }

    /**
     * One status line naming the players inside the box, sorted by name, {@code self} excluded.
     * Null when the box is empty of people.
     */
    public static @Nullable String inBoxLine(List<Seen> seen,
                                             @Nullable UUID self,
                                             AreaBounds box) {
        List<Seen> in = seen.stream()
                .filter(s -> !s.id().equals(self))
                .filter(s -> s.x() >= box.minX() && s.x() <= box.maxX()
                        && s.y() >= box.minY() && s.y() <= box.maxY()
                        && s.z() >= box.minZ() && s.z() <= box.maxZ())
                .sorted(Comparator.comparing(Seen::name))
                .toList();
        if (in.isEmpty()) return null;
        String listed = in.stream().limit(MAX_LISTED)
                .map(s -> s.name() + " at " + s.x() + "," + s.y() + "," + s.z())
                .collect(Collectors.joining("; "));
        // The total counts everyone in the box even though only MAX_LISTED are named. With 10
        // players it reads "10 players in the box: ...; +2 more".
        String more = in.size() > MAX_LISTED ? "; +" + (in.size() - MAX_LISTED) + " more" : "";
        // "player" is singular only for exactly one.
        return in.size() + (in.size() == 1 ? " player" : " players") + " in the box: " + listed + more;
    }

    private static double dist(Seen s, int x, int y, int z) {
        double dx = s.x() - x;
        double dy = s.y() - y;
        double dz = s.z() - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
