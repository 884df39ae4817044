package dk.solmevia.state;

import com.google.gson.JsonObject;

import dk.solmevia.creative.CreativeBuilds;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.ghost.PlacementsTool;

import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import org.jspecify.annotations.Nullable;

public final class LiveState {

    private LiveState() {}

    /**
     * The live client state read straight off the running game, or null when the
     * game context or game mode is not ready.
     */
    public static @Nullable JsonObject read(Minecraft mc) {
        MultiPlayerGameMode gm = mc.gameMode;
        CreativeBuilds builds = CreativeBuilds.get();
        // A null game mode makes build return null. With no CreativeBuilds instance, every placed
        // version is left off.
        ClientState s = StateBuilder.build(Ghosts.context(mc),
                gm == null ? null : gm.getPlayerMode().getName(), Ghosts.manager(),
                id -> builds == null ? OptionalInt.empty() : builds.placedVersion(id));
        // Null here also means no own_placements key is added.
        if (s == null) return null;
        JsonObject out = s.toJson();
        // Own placements - see PlacementsTool. Null omits the key.
        JsonObject own = PlacementsTool.stateHint(mc, Ghosts.bridge());
        if (own != null) out.add("own_placements", own);
        return out;
    }
}
