package dk.solmevia.ghost;

import dk.solmevia.litematica.GhostHandle;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The on-disk side of the ghost store: the name scheme of the version files and the
 * re-derivation of the history from them. The state machine stays in {@link GhostManager}.
 */
final class GhostFiles {

	private static final Logger LOG = LoggerFactory.getLogger("architect");

	private GhostFiles() {}

	/**
	 * Name for a new draft of version {@code number}: {@code vN-k}, with {@code k} one
	 * above the highest {@code k} already in the folder for this {@code N} (at least 2).
	 */
	static Path draftFile(final Path dir, final int number) {
		// k starts at 1 because a bare vN counts as k = 1, so the first draft is vN-2. With v3 and
		// v3-4 present, the next is v3-5.
		int k = 1;
		for (final Path f : GhostFiles.versionFiles(dir)) {
			final int[] nk = GhostFiles.versionParts(f);
			if (nk[0] == number) {
				k = Math.max(k, nk[1]);
			}
		}
		return dir.resolve("v" + number + "-" + (k + 1) + ".litematic");
	}

	/** Best-effort deletion of a replaced draft and its kept sidecar file. */
	static void deleteDraft(final Path file) {
		try {
			// Both deletions share one try: when the sidecar cannot be deleted, the draft itself
			// is left as well.
			Files.deleteIfExists(GhostManager.keptFile(file));
			Files.deleteIfExists(file);
		} catch (IOException e) {
			LOG.warn("Architect: could not delete the replaced draft {}", file.getFileName(), e);
		}
	}

	/**
	 * Rebuilds the history from the version files in the folder, as a fallback when
	 * {@code build.json} cannot be read.
	 *
	 * <p>One version per number {@code N}: the ghost's current file wins; otherwise the
	 * higher {@code k} of {@code vN-k} wins ({@code vN} counts as {@code k = 1}), and on
	 * equal {@code k} the first file found stays. Origin, name and size come from the
	 * ghost; the {@code requested_origin}/{@code approved_area} of a version are lost.
	 */
	static List<GhostManager.Version> recoverFromFiles(final Path dir, final GhostHandle ghost) {
		final Map<Integer, Path> newest = new TreeMap<>();
		for (final Path file : GhostFiles.versionFiles(dir)) {
			final int[] nk = GhostFiles.versionParts(file);
			final Path had = newest.get(nk[0]);
			if (had != null && (had.equals(ghost.file())
				|| (!file.equals(ghost.file()) && GhostFiles.versionParts(had)[1] >= nk[1]))) {
				continue; // the current one stands, or an equal or higher k is already there
			}
			newest.put(nk[0], file); // not yet, the current file, or a higher k against a non-current
		}
		final List<GhostManager.Version> out = new ArrayList<>();
		for (final Map.Entry<Integer, Path> e : newest.entrySet()) {
			out.add(new GhostManager.Version(e.getKey(), e.getValue(), ghost.origin(), ghost.name(), ghost.size()));
		}
		out.sort((a, b) -> Integer.compare(a.number(), b.number()));
		LOG.warn("Architect: rebuilt the history of {} from {} version files",
			dir.getFileName(), out.size());
		return out;
	}

	/** The biggest number in the version file names, or 0 when there is none. */
	static int maxVersionFileNumber(final Path dir) {
		// versionFiles keeps only numbers above 0, so 0 comes out only when no file fits.
		return GhostFiles.versionFiles(dir).stream().mapToInt(GhostFiles::parseVersionNumber).max().orElse(0);
	}

	/** The {@code vN[-k].litematic} files in the folder, absolute and normalised. */
	static List<Path> versionFiles(final Path dir) {
		final List<Path> out = new ArrayList<>();
		if (!Files.isDirectory(dir)) {
			return out;
		}
		try (final DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "v*.litematic")) {
			for (final Path p : ds) {
				// The glob also matches names like "vx.litematic" or "v0.litematic"; parsing
				// filters those out. On a listing error, the files found so far are returned.
				if (GhostFiles.parseVersionNumber(p) > 0 && Files.isRegularFile(p)) {
					out.add(p.toAbsolutePath().normalize());
				}
			}
		} catch (IOException e) {
			LOG.warn("Architect: could not list {}", dir, e);
		}
		return out;
	}

	/**
	 * The version number from the file name, or 0 when it does not fit the scheme.
	 * Delegates to {@link #versionParts}.
	 */
	static int parseVersionNumber(final Path file) {
		return GhostFiles.versionParts(file)[0];
	}

	/**
	 * {@code vN.litematic → {N, 1}}, {@code vN-k.litematic → {N, k}}, anything else
	 * (including {@code N} or {@code k} below 1) {@code {0, 0}}.
	 */
	static int[] versionParts(final Path file) {
		final String n = file.getFileName().toString();
		if (!n.startsWith("v") || !n.endsWith(".litematic")) {
			return new int[] {0, 0};
		}
		final String core = n.substring(1, n.length() - ".litematic".length());
		final int dash = core.indexOf('-');
		try {
			final int v = Integer.parseInt(dash < 0 ? core : core.substring(0, dash));
			final int k = dash < 0 ? 1 : Integer.parseInt(core.substring(dash + 1));
			// A negative, overflowing or empty part ends as {0, 0}. In "v-3.litematic" the dash
			// cuts an empty N, and in "v3--1.litematic" k parses as -1.
			return v > 0 && k > 0 ? new int[] {v, k} : new int[] {0, 0};
		} catch (NumberFormatException e) {
			return new int[] {0, 0};
		}
	}

	/**
	 * {@code yyyyMMdd-HHmmss-xxxx}: the timestamp gives the folders a sort order, the
	 * random hex digits keep two builds of the same second apart.
	 */
	static String newBuildId() {
		// The cast keeps 16 random bits, so toHexDigits gives exactly four hex digits, 65536
		// values per second. The timestamp is local time.
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
			+ "-" + HexFormat.of().toHexDigits((short) ThreadLocalRandom.current().nextInt());
	}
}
