package dk.solmevia.creative;

import dk.solmevia.creative.builds.Versions;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.progress.PlacementTransform;
import dk.solmevia.litematica.GhostHandle;
import dk.solmevia.world.AreaBounds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/**
 * Resolves ghost versions into paste sources, reading the ghost manager
 * afresh on every call.
 */
final class GhostVersions implements Versions {
	private final Supplier<@Nullable GhostManager> manager;

	GhostVersions(Supplier<@Nullable GhostManager> manager) {
		this.manager = manager;
	}

	/**
	 * The first version whose number matches wins. Returns null with no manager or no such
	 * version.
	 */
	@Override public @Nullable PasteSource resolve(String buildId, int version) {
		GhostManager m = manager.get();
		if (m == null) return null;
		for (GhostManager.Version candidate : m.versions(buildId)) {
			if (candidate.number() != version) continue;
			// For example, name "Tower" and number 3 give "Tower v3".
			String label = candidate.name() + " v" + candidate.number();
			Path keep = GhostManager.keptFile(candidate.file());
			// The kept-cells file is passed on only if it exists as a regular file.
			keep = Files.isRegularFile(keep) ? keep : null;
			GhostHandle live = m.liveGhost(buildId);
			// Only the version whose file the live ghost shows follows the ghost's moves.
			if (live != null && live.file().equals(candidate.file())) {
				// Follow the live ghost's current placement, and move the approved
				// area along with it.
				return PasteSource.version(candidate.file(), live.origin(), live.rotation(), live.mirror(), label,
					followPlacement(candidate.approvedArea(),
						candidate.origin(), live.origin(), live.rotation(), live.mirror()), keep);
			}
			// Not the live ghost: paste at the version's own origin, unrotated and unmirrored.
			return PasteSource.version(candidate.file(), candidate.origin(), Rotation.NONE, Mirror.NONE, label,
				candidate.approvedArea(), keep);
		}
		return null;
	}

	/** {@code area} moved from where its placement sat at {@code from} to where {@code to} puts it now. */
	static @Nullable AreaBounds followPlacement(@Nullable AreaBounds area, BlockPos from, BlockPos to,
		Rotation rotation, Mirror mirror) {
		if (area == null) return null;
		PlacementTransform t = new PlacementTransform(to.getX(), to.getY(), to.getZ(),
			rotation.name(), mirror.name());
		// The area is made relative to from and then placed by the transform at to. For example,
		// area (10,64,10)-(12,65,11) with from (8,64,8) gives offset (2,0,2) and size 3×2×2.
		int[] box = t.worldBox(area.minX() - from.getX(), area.minY() - from.getY(), area.minZ() - from.getZ(),
			area.maxX() - area.minX() + 1, area.maxY() - area.minY() + 1, area.maxZ() - area.minZ() + 1);
		return new AreaBounds(box[0], box[1], box[2], box[3], box[4], box[5]);
	}

	@Override public boolean exists(String buildId) {
		GhostManager m = manager.get();
		// With no manager, every build id counts as existing.
		return m == null || !m.versions(buildId).isEmpty();
	}
}
