package dk.solmevia.state;

import dk.solmevia.ghost.GhostManager;
import dk.solmevia.litematica.GhostHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StateBuilder {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    private StateBuilder() {}

    /**
     * The client state, or {@code null} when the game context is not
     * ready (no well-formed world/dimension key or no game mode).
     */
    public static @Nullable ClientState build(@Nullable String contextKey, @Nullable String gameMode,
                                              @Nullable GhostManager ghosts) {
        // With no placed-version source, every placed version is left off.
        return build(contextKey, gameMode, ghosts, id -> OptionalInt.empty());
    }

    /**
     * As {@link #build(String, String, GhostManager)}, also carrying the placed
     * build version. {@code placed} is asked for the ghost's build and for each
     * loaded build; a failure leaves the version off.
     */
    public static @Nullable ClientState build(@Nullable String contextKey, @Nullable String gameMode,
                                              @Nullable GhostManager ghosts,
                                              Function<String, OptionalInt> placed) {
        ClientState.WorldAndDimension wd = ClientState.splitContext(contextKey);
        // Neither the ghost nor the builds are read unless both the context and the game mode are
        // present.
        if (wd == null || gameMode == null) return null;
        ClientState.Ghost g = ghost(ghosts);
        if (g != null) {
            try {
                OptionalInt p = placed.apply(g.buildId());
                if (p.isPresent()) g = g.withPlacedVersion(p.getAsInt());
            } catch (RuntimeException e) {
                LOG.warn("Architect: could not read the placed version for the message state", e);
            }
        }
        return new ClientState(wd.worldId(), wd.dimension(), gameMode, g,
                builds(ghosts, placed));
    }

    /**
     * The loaded builds as the wire shape - one entry per build with its live
     * transform, or null when there is no ghost manager. Never throws: a failure
     * logs and returns null.
     */
    static @Nullable List<ClientState.Build> builds(@Nullable GhostManager ghosts,
                                                    Function<String, OptionalInt> placed) {
        if (ghosts == null) return null;
        try {
            List<ClientState.Build> out = new ArrayList<>();
            for (GhostManager.BuildInfo b : ghosts.builds()) {
                GhostHandle live = b.live();
                OptionalInt p;
                // A failing lookup drops just this build's placed version, and nothing is logged.
                try { p = placed.apply(b.id()); } catch (RuntimeException e) { p = OptionalInt.empty(); }
                // The version is the shown version's number. The transform comes from the live
                // handle, and NONE stands in when there is no live ghost.
                out.add(new ClientState.Build(b.id(), b.name(), b.shown().number(), b.versionsTotal(),
                        live == null ? null : live.origin(),
                        live == null ? Rotation.NONE : live.rotation(),
                        live == null ? Mirror.NONE : live.mirror(),
                        p.isPresent() ? Integer.valueOf(p.getAsInt()) : null,
                        b.active(),
                        b.key(),
                        live == null ? null : b.shown().requestedOrigin(),
                        live == null ? null : b.shown().origin()));
            }
            return out;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the builds for the message state", e);
            return null;
        }
    }

    /**
     * The live ghost identity, or null with no ghost manager, no live ghost,
     * no current version or build id, or on any error. Never throws.
     */
    static ClientState.@Nullable Ghost ghost(@Nullable GhostManager ghosts) {
        if (ghosts == null) return null;
        try {
            GhostHandle live = ghosts.liveGhost();
            Optional<GhostManager.Version> current = ghosts.currentVersion();
            String buildId = ghosts.buildId();
            // All three are needed, otherwise there is no ghost.
            if (live == null || current.isEmpty() || buildId == null) return null;
            GhostManager.Version v = current.get();
            // The total is the number of versions. The origin is the live handle's, while
            // swap_origin is the version's own origin.
            return new ClientState.Ghost(buildId, v.number(), ghosts.versions().size(), live.origin(),
                    live.rotation(), live.mirror(), live.name(),
                    null, v.requestedOrigin(), v.origin());
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the ghost for the message state", e);
            return null;
        }
    }
}
