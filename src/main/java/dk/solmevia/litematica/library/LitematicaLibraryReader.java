package dk.solmevia.litematica.library;

import dk.solmevia.compat.Nbt;
import dk.solmevia.library.LitematicBounds;
import dk.solmevia.library.SchematicReader;
import dk.solmevia.litematica.SchematicLoads;
import dk.solmevia.litematica.compat.SchematicNbt;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.SchematicMetadata;
import fi.dy.masa.litematica.schematic.container.ILitematicaBlockStatePalette;
import fi.dy.masa.litematica.schematic.container.LitematicaBitArray;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.util.FileType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads a {@code .litematic} into the library's read model. Air and structure void cells are
 * skipped.
 *
 * <p>A litematic holds several named regions. Every region is drawn into one shared box. Their
 * positions are relative and can be negative, so all regions are first measured, then rebased by
 * the smallest corner found, leaving the overall area starting at zero.
 */
public final class LitematicaLibraryReader implements SchematicReader {
	/** Every Litematica class this reader touches, plus the NBT converter classes. */
	public static List<Class<?>> checkCompatible() {
		// A mutable copy is needed because List.of is fixed-size and the converter classes are
		// appended after it.
		final var classes = new ArrayList<Class<?>>(List.of(
				LitematicaSchematic.class, SchematicMetadata.class,
				LitematicaBlockStateContainer.class, ILitematicaBlockStatePalette.class,
				LitematicaBitArray.class, FileType.class));
		classes.addAll(SchematicNbt.converterClasses());
		return classes;
	}

	@Override
	public SchematicReader.Data read(Path file, long maxVolume, long maxNbtBytes)
			throws IOException {
		// The root is vetted before the loader sees it, so size and version limits apply before
		// any region is decoded.
		final var schematic = SchematicLoads.summaryOnly(file,
				checkedRoot(file, maxVolume, maxNbtBytes));
		final var meta = schematic.getMetadata();
		final var preview = meta.getPreviewImagePixelData();

		// Null metadata strings become "". A preview counts only when it has at least one pixel.
		final var m = new SchematicReader.Meta(
				nz(meta.getName()), nz(meta.getAuthor()), nz(meta.getDescription()),
				meta.getRegionCount(), meta.getTotalBlocks(),
				preview != null && preview.length > 0);

		return regions(schematic, m);
	}

	/** Vets the NBT before it is handed to the loader. */
	private static CompoundTag checkedRoot(final Path file, final long maxVolume,
			final long maxNbtBytes) throws IOException {
		final CompoundTag root;
		try {
			// Any runtime failure while reading is reported as over the byte limit. The shift
			// turns bytes into whole MB, so 67108864 >> 20 is 64.
			root = Nbt.readCompressed(file, maxNbtBytes);
		} catch (final RuntimeException e) {
			throw new SchematicReader.Skip(SchematicReader.SkipReason.TOO_MANY_BLOCKS,
					"decompressed data over " + (maxNbtBytes >> 20) + " MB");
		}
		final var version = Nbt.intOr(root, "Version", -1);
		// Only format versions 1 to 7 are read. A missing tag reads as -1 and is refused.
		if (version < 1 || version > 7) {
			throw new SchematicReader.Skip(SchematicReader.SkipReason.UNSUPPORTED,
					"not a Litematica schematic (version " + version + ")");
		}

		final var dataVersion = Nbt.intOr(root, "MinecraftDataVersion", -1);
		// Only data more than 100 versions ahead of the loader's own is refused. Older data
		// passes.
		if (dataVersion - LitematicaSchematic.MINECRAFT_DATA_VERSION > 100) {
			throw new SchematicReader.Skip(SchematicReader.SkipReason.UNSUPPORTED,
					"made with a newer Minecraft (data version " + dataVersion + ")");
		}

		// The regions' enclosing box is the decoded volume; all its cells are visited (air too)
		// even though only non-empty ones are kept.
		final var volume = LitematicBounds.volumeBudget(Nbt.compoundOrEmpty(root, "Regions"));
		// The box counts air cells, since walk visits every cell of it.
		if (volume > maxVolume) {
			throw new SchematicReader.Skip(SchematicReader.SkipReason.TOO_MANY_BLOCKS,
					volume + " blocks in its enclosing box, limit " + maxVolume);
		}

		return root;
	}

	/** One named region's container, placed by its lower corner in shared space. */
	private record Region(LitematicaBlockStateContainer container, int minX, int minY, int minZ) {}

	/** Shared-space regions plus their overall bounding box; the union is the area. */
	private static SchematicReader.Data regions(final LitematicaSchematic schematic,
			final SchematicReader.Meta meta) {
		final var regions = new ArrayList<Region>();
		// These sentinels are only turned into sizes after the empty check below.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

		final var sizes = schematic.getAreaSizes();
		for (final var e : schematic.getAreaPositions().entrySet()) {
			final var pos = e.getValue();
			final var size = sizes.get(e.getKey());
			final var container = schematic.getSubRegionContainer(e.getKey());
			// A region without a size or a container is left out. If every region is left out, the
			// file is skipped as having no regions.
			if (size == null || container == null) continue;

			// Litematica stores the position as one corner and the signed size away from it, so a
			// negative size becomes the near edge rather than a point inside the region.
			final int rx = min(pos.getX(), size.getX());
			final int ry = min(pos.getY(), size.getY());
			final int rz = min(pos.getZ(), size.getZ());
			final var cs = container.getSize(); // cell counts per axis
			regions.add(new Region(container, rx, ry, rz));

			minX = Math.min(minX, rx); minY = Math.min(minY, ry); minZ = Math.min(minZ, rz);
			// The max is exclusive: the lower corner plus the cell count on that axis.
			maxX = Math.max(maxX, rx + cs.getX());
			maxY = Math.max(maxY, ry + cs.getY());
			maxZ = Math.max(maxZ, rz + cs.getZ());
		}
		// Without this check the sentinels would produce overflowed sizes.
		if (regions.isEmpty()) {
			throw new SchematicReader.Skip(SchematicReader.SkipReason.UNSUPPORTED, "no regions");
		}
		final int ox = minX, oy = minY, oz = minZ, sx = maxX - minX, sy = maxY - minY, sz = maxZ - minZ;

		return new SchematicReader.Data() {
			@Override public SchematicReader.Meta meta() { return meta; }
			@Override public int sizeX() { return sx; }
			@Override public int sizeY() { return sy; }
			@Override public int sizeZ() { return sz; }

			@Override
			public void forEachBlock(final SchematicReader.BlockSink consumer,
					final long deadlineNanos) {
				// Regions are walked in map order, so a cell where regions overlap is reported
				// once per region.
				for (final var r : regions) {
					// Shift each region's local cells into the overall zero-based box.
					walk(r, r.minX() - ox, r.minY() - oy, r.minZ() - oz, consumer, deadlineNanos);
				}
			}
		};
	}

	/** Streams one region through its packed bit array rather than materializing blocks. */
	private static void walk(final Region r, final int dx, final int dy, final int dz,
			final SchematicReader.BlockSink consumer, final long deadlineNanos) {
		final var c = r.container();
		final var b = c.getSize();
		final int sx = b.getX(), sy = b.getY(), sz = b.getZ();

		// Resolve the palette to block ids once; air and structure_void map to null and are skipped.
		final var palette = c.getPalette();
		final int n = palette.getPaletteSize();
		final var ids = new String[n];
		for (int i = 0; i < n; i++) {
			final var state = palette.getBlockState(i);
			ids[i] = (state == null || state.isAir() || state.is(Blocks.STRUCTURE_VOID))
					? null : BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
		}

		final var array = c.getArray();
		// The index steps once per cell with x fastest, then z, then y. The loop nesting must keep
		// that order for the index to address the right cell.
		long index = 0;
		for (int y = 0; y < sy; y++) {
			// The deadline is checked once per horizontal layer, so a run can overrun it by up to
			// one layer's work.
			if (System.nanoTime() > deadlineNanos) {
				throw new SchematicReader.Skip(SchematicReader.SkipReason.TIMEOUT, "decoding took too long");
			}
			for (int z = 0; z < sz; z++) {
				for (int x = 0; x < sx; x++, index++) {
					final int p = array.getAt(index);
					// A palette index out of range counts as empty rather than failing.
					final var id = (p >= 0 && p < n) ? ids[p] : null;
					if (id != null) consumer.accept(x + dx, y + dy, z + dz, id);
				}
			}
		}
	}

	/** A region's lower corner from its stored corner and signed size (negative counts downward). */
	private static int min(final int pos, final int size) {
		// Example: pos 5 and size -3 give 3, covering 3, 4 and 5. With size 3 the result stays 5.
		return size < 0 ? pos + size + 1 : pos;
	}

	private static String nz(final String s) { return s == null ? "" : s; }
}
