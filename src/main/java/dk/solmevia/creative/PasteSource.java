package dk.solmevia.creative;

import dk.solmevia.world.AreaBounds;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/**
 * A placement source: a schematic file with its origin, rotation, mirror and
 * display label.
 *
 * @param approvedArea the area approving this source covers, or null
 * @param written true for a ghost version source
 * @param keep the version's kept-cells file, or null
 * @param only packed world cells a restore paste is limited to, or null
 */
public record PasteSource(Path file, BlockPos origin, Rotation rotation, Mirror mirror,
						  String label, @Nullable AreaBounds approvedArea, boolean written,
						  @Nullable Path keep, long @Nullable [] only) {
	public PasteSource(Path file, BlockPos origin, Rotation rotation, Mirror mirror,
		String label, @Nullable AreaBounds approvedArea) {
		// A plain source: not a version, no kept-cells file and no restore filter.
		this(file, origin, rotation, mirror, label, approvedArea, false, null, null);
	}

	/** A source without an approved area. */
	public PasteSource(Path file, BlockPos origin, Rotation rotation, Mirror mirror, String label) {
		this(file, origin, rotation, mirror, label, null);
	}

	/** An unrotated, unmirrored source without an approved area. */
	public PasteSource(Path file, BlockPos origin, String label) {
		this(file, origin, Rotation.NONE, Mirror.NONE, label, null);
	}

	/** A ghost version source. */
	public static PasteSource version(Path file, BlockPos origin, Rotation rotation, Mirror mirror,
		String label, @Nullable AreaBounds approvedArea,
		@Nullable Path keep) {
		// Version sources are never limited by only.
		return new PasteSource(file, origin, rotation, mirror, label, approvedArea, true, keep, null);
	}

	/** An unrotated restore paste limited to the packed world cells in {@code only}. */
	public static PasteSource restoreOnly(Path file, BlockPos origin, String label, long[] only) {
		// Record equality compares only by array identity, not contents.
		return new PasteSource(file, origin, Rotation.NONE, Mirror.NONE, label, null, false, null, only);
	}

	/** True for version sources and for sources limited to {@code only}. */
	public boolean partial() { return written || only != null; }
}
