package dk.solmevia.ui.tips;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.util.Gsons;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Per-client view counts backing the tip rotation: each tip may be seen at most
 * {@link #MAX_SHOWS} times across sessions, after which it drops out of rotation.
 *
 * <p>Persists in {@code architect-tips.json} next to the config file, separate from the config
 * itself. Every count change writes through immediately.
 *
 * <p>All IO degrades silently: an unreadable/corrupt file just starts fresh counts, and a failed
 * write keeps counts in memory only.
 */
public final class TipCounts {
	/** How many times each tip may be shown. */
	public static final int MAX_SHOWS = 3;

	/** Null for the in-memory form. */
	private final @Nullable Path file;
	/**
	 * Keyed by tip id. Loaded values are never negative, and ids never seen are absent rather than
	 * 0.
	 */
	private final Map<String, Integer> counts = new HashMap<>();

	/** In-memory counts that never touch disk. */
	public TipCounts() {
		this.file = null;
	}

	private TipCounts(Path file) {
		this.file = file;
	}

	/** Loads counts from {@code file}, tolerating a missing or corrupt file (empty counts on
	 * failure, never an exception). */
	public static TipCounts load(Path file) {
		TipCounts result = new TipCounts(file);
		if (Files.isRegularFile(file)) {
			try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				JsonObject obj = Gsons.PLAIN.fromJson(r, JsonObject.class); // null for an empty file
				if (obj != null) for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
					// Non-numeric entries are skipped instead of failing the whole load, and
					// negative counts are raised to 0.
					if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber())
						result.counts.put(e.getKey(), Math.max(0, e.getValue().getAsInt()));
				}
			} catch (IOException | RuntimeException ignored) {
				// Entries read before the failure are dropped too, so a bad file never yields a
				// partial set.
				result.counts.clear(); // unreadable or corrupt: start the counts over
			}
		}
		return result;
	}

	public int get(String id) {
		return counts.getOrDefault(id, 0);
	}

	/** Whether the tip has hit its show cap and stays out of rotation. */
	public boolean exhausted(String id) {
		// Uses >= so a count above the cap, such as a hand-edited 5, still counts as exhausted.
		return get(id) >= MAX_SHOWS;
	}

	/** Records one more view and writes through to disk. */
	public void increment(String id) {
		// An id not yet present starts at 1.
		counts.merge(id, 1, Integer::sum);
		save();
	}

	private void save() {
		// The in-memory form still counts views, but nothing outlives the instance.
		if (file == null) return;
		try {
			Files.createDirectories(file.getParent());
			// The new content goes to a sibling file first and only then replaces the real one. An
			// interrupted write therefore leaves the old counts intact instead of a truncated JSON
			// file.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, Gsons.PRETTY.toJson(counts), StandardCharsets.UTF_8);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException ignored) {
			// counts stay in memory
		}
	}
}
