package dk.solmevia.creative;

import dk.solmevia.io.AtomicFiles;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.Nullable;

/**
 * The gzipped <em>sidecar</em> beside a snapshot holding which cells a build changed and their
 * prior states, palette-deduplicated.
 */
public final class ChangedCells {
	/**
	 * This leading int makes read() refuse any other gzip file.
	 */
	private static final int MAGIC = 0x41434332; // "ACC2"

	/** The state a removed cell was captured behind — vanilla's own air id. */
	public static final String AIR = "minecraft:air";

	private ChangedCells() { }

	/** The sidecar beside a snapshot: {@code name.litematic} → {@code name.cells}. */
	public static Path fileFor(Path snapshot) {
		// The name must end in ".litematic". A name shorter than that suffix, such as "a.txt",
		// throws StringIndexOutOfBoundsException.
		String n = snapshot.getFileName().toString();
		return snapshot.resolveSibling(n.substring(0, n.length() - ".litematic".length()) + ".cells");
	}

	/**
	 * Persist a map of position → that cell's prior state, palette-deduplicated and gzipped,
	 * via a temporary file and an atomic replace.
	 */
	public static void write(Path file, Map<Long, String> cells) throws IOException {
		// Sorting the keys makes the output deterministic for equal maps. Palette indices follow
		// first appearance along the sorted keys.
		long[] keys = cells.keySet().stream().mapToLong(Long::longValue).sorted().toArray();
		Map<String, Integer> palette = new LinkedHashMap<>();
		for (long k : keys) { palette.putIfAbsent(cells.get(k), palette.size()); }
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
			out.writeInt(MAGIC);
			out.writeInt(palette.size());
			// writeUTF throws once a state's encoded form exceeds 65535 bytes.
			for (String state : palette.keySet()) { out.writeUTF(state); }
			out.writeInt(keys.length);
			for (long k : keys) {
				out.writeLong(k);
				out.writeInt(palette.get(cells.get(k)));
			}
		}
		Files.createDirectories(file.getParent());
		// The temp file sits beside the target so the replace stays on one filesystem.
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.write(tmp, bytes.toByteArray());
		AtomicFiles.replace(tmp, file);
	}

	/** The decoded sidecar: cell positions and their recorded states, index-aligned. */
	public record Record(long[] cells, String[] states) { }

	/**
	 * The recorded cells and states, or {@code null} when there is no sidecar file.
	 * {@code maxCells} bounds the cell count: a file claiming more is refused whole.
	 */
	public static @Nullable Record read(Path file, long maxCells) throws IOException {
		if (!Files.isRegularFile(file)) return null;
		try (InputStream raw = Files.newInputStream(file);
		     DataInputStream in = new DataInputStream(new GZIPInputStream(raw))) {
			if (in.readInt() != MAGIC) throw new IOException("not a changed-cells file: " + file.getFileName());
			int np = in.readInt();
			// Both counts are checked before any array is allocated, so a corrupt header cannot
			// force a huge allocation.
			if (np < 0 || np > 65536) throw new IOException("bad palette in " + file.getFileName());
			String[] palette = new String[np];
			for (int i = 0; i < np; i++) { palette[i] = in.readUTF(); }
			int n = in.readInt();
			if (n < 0 || n > maxCells) {
				throw new IOException("changed-cells file " + file.getFileName()
					+ " holds " + n + " cells, more than its snapshot");
			}
			long[] cells = new long[n];
			String[] states = new String[n];
			for (int i = 0; i < n; i++) {
				cells[i] = in.readLong();
				int p = in.readInt();
				// Every index is checked, so no state can come from outside the palette.
				if (p < 0 || p >= np) throw new IOException("bad palette index in " + file.getFileName());
				states[i] = palette[p];
			}
			return new Record(cells, states);
		}
	}
}
