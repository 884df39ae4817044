package dk.solmevia.ghost;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.io.AtomicFiles;
import dk.solmevia.util.Gsons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code dimensions.json} in the builds folder: the active build per dimension plus the
 * index of every build the Architect created, for resuming after a restart.
 */
final class GhostIndexStore {

	private static final Logger LOG = LoggerFactory.getLogger("architect");
	private static final Gson GSON = Gsons.PRETTY;

	private final Path buildsRoot;

	GhostIndexStore(final Path buildsRoot) {
		this.buildsRoot = buildsRoot;
	}

	/**
	 * The decoded content of {@code dimensions.json}: the active pointer per dimension plus
	 * the ids of every build per dimension. The resumability after a restart
	 * ({@link #loadActive}) reads only {@link #active}.
	 */
	record Index(Map<String, String> active, Map<String, List<String>> all) {

		/**
		 * Every build id of the dimension — {@link #all}, or the single {@link #active}
		 * id for a store written before the index existed.
		 */
		List<String> idsOf(final String context) {
			// A present list wins even when empty; the active id is used only when the dimension
			// has no entry in all.
			final List<String> ids = this.all.get(context);
			if (ids != null) {
				return ids;
			}
			final String one = this.active.get(context);
			return one == null ? List.of() : List.of(one);
		}
	}

	/** Writes both maps of {@code dimensions.json} through a temp file and an atomic replace. */
	void write(final Index index) {
		final JsonObject builds = new JsonObject();
		// The active map is stored under "builds", the key load reads it back from.
		index.active().forEach(builds::addProperty);
		final JsonObject all = new JsonObject();
		index.all().forEach((ctx, ids) -> {
			final JsonArray arr = new JsonArray();
			ids.forEach(arr::add);
			all.add(ctx, arr);
		});
		final JsonObject root = new JsonObject();
		root.add("builds", builds);
		root.add("all", all);
		try {
			Files.createDirectories(this.buildsRoot);
			// Writing goes to the temp file first, so a failure during the write leaves the
			// previous dimensions.json unchanged.
			final Path tmp = this.buildsRoot.resolve("dimensions.json.tmp");
			Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
			AtomicFiles.replace(tmp, this.buildsRoot.resolve("dimensions.json"));
		} catch (IOException e) {
			LOG.warn("Architect: could not save {}", "dimensions.json", e);
		}
	}

	/** The restored active pointers; empty on a missing or unreadable {@code dimensions.json}. */
	Map<String, String> loadActive() {
		return this.load().active();
	}

	/**
	 * The decoded content of {@code dimensions.json}; both maps empty on a missing file,
	 * what was read so far on an unreadable one. Old store without an {@code all} object →
	 * {@link Index#all} stays empty and {@link Index#idsOf} degrades to the single active id.
	 */
	Index load() {
		final Map<String, String> active = new LinkedHashMap<>();
		final Map<String, List<String>> all = new LinkedHashMap<>();
		final Path f = this.buildsRoot.resolve("dimensions.json");
		if (!Files.isRegularFile(f)) {
			return new Index(active, all);
		}
		try {
			final JsonObject root = JsonParser.parseString(
				Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
			final JsonObject builds = root.getAsJsonObject("builds");
			if (builds != null) {
				for (final Map.Entry<String, JsonElement> e : builds.entrySet()) {
					// Non-primitive entries are skipped; a number is kept in its string form.
					if (e.getValue().isJsonPrimitive()) {
						active.put(e.getKey(), e.getValue().getAsString());
					}
				}
			}
			final JsonElement allEl = root.get("all");
			if (allEl != null && allEl.isJsonObject()) {
				for (final Map.Entry<String, JsonElement> e : allEl.getAsJsonObject().entrySet()) {
					if (!e.getValue().isJsonArray()) {
						continue;
					}
					final List<String> ids = new ArrayList<>();
					for (final JsonElement id : e.getValue().getAsJsonArray()) {
						// Duplicate ids are dropped, and the first occurrence keeps its place.
						if (id.isJsonPrimitive() && !ids.contains(id.getAsString())) {
							ids.add(id.getAsString());
						}
					}
					all.put(e.getKey(), ids);
				}
			}
		} catch (IOException | RuntimeException e) {
			// Malformed JSON or a root that is not an object lands here too. Entries read before
			// the error are kept, so active may be complete while all is partial.
			LOG.warn("Architect: could not read {}", f, e);
		}
		return new Index(active, all);
	}
}
