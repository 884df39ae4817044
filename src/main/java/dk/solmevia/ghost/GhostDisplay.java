package dk.solmevia.ghost;

import dk.solmevia.litematica.GhostHandle;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/**
 * The renderer-agnostic seam between the ghost logic and whatever draws a ghost.
 */
public interface GhostDisplay {
    /**
     * Places a new ghost from {@code file} at {@code origin} and shows it. {@code name} is the
     * user-facing label.
     */
    GhostHandle showGhost(Path file, BlockPos origin, String name);

    /** {@link #showGhost(Path, BlockPos, String)} with a rotation and mirror; the default ignores both. */
    default GhostHandle showGhost(Path file, BlockPos origin, String name,
                                  Rotation rotation, Mirror mirror) {
        // This default drops rotation and mirror; a renderer that supports them must override it.
        return showGhost(file, origin, name);
    }

    /**
     * Replaces {@code previous} with a ghost from {@code file} at {@code origin}.
     * {@code previous} may be {@code null}.
     */
    GhostHandle replaceGhost(@Nullable GhostHandle previous, Path file, BlockPos origin, String name);

    /** Removes a ghost; returns whether anything was removed. */
    boolean removeGhost(GhostHandle handle);

    /** Handles of every ghost this display currently owns. */
    List<GhostHandle> ownedGhosts();

    /** The owned handle with the same placement id as {@code handle}, or {@code null} when there is none. */
    default @Nullable GhostHandle find(GhostHandle handle) {
        // Linear scan by placement id; the first match wins if ids repeat.
        for (GhostHandle h : ownedGhosts()) {
            if (h.placementId().equals(handle.placementId())) return h;
        }
        return null;
    }

    /** The placement selected in the renderer's own UI, or {@code null}. */
    default @Nullable UUID selectedPlacement() { return null; }

    /** Selects an owned renderer placement; returns whether it was selected. */
    default boolean selectGhost(GhostHandle handle) { return false; }

    /** Whether rendering is enabled at all (a renderer-wide toggle). Distinct from a ghost's own shown flag. */
    boolean renderingEnabled();

    /** Whether a ghost is enabled; renderers without a per-ghost flag keep the default. */
    default boolean ghostEnabled(GhostHandle handle) { return true; }

    /** Whether this ghost itself is showing; defaults to {@link #ghostEnabled(GhostHandle)}. */
    default boolean ghostShown(GhostHandle handle) { return ghostEnabled(handle); }

    /** Sets a ghost's own shown flag; returns whether it could be set. Renderers without one keep the default. */
    default boolean setGhostShown(GhostHandle handle, boolean shown) { return false; }

    /** One separately togglable part of a ghost. */
    record Part(String name, boolean shown) {}

    /** A ghost's parts, or empty for renderers without parts. */
    default List<Part> parts(GhostHandle handle) { return List.of(); }

    /** Sets one part's shown flag; returns whether it could be set. */
    default boolean setPartShown(GhostHandle handle, String part, boolean shown) { return false; }
}
