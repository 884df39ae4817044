package dk.solmevia.ghost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.world.AreaBounds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the persisted manager state from {@code build.json}. Only version files lying
 * directly in the build folder are accepted. The state machine stays in
 * {@link GhostManager}.
 */
final class GhostStateFile {

	private static final Logger LOG = LoggerFactory.getLogger("architect");

	private GhostStateFile() {}

	record Loaded(List<GhostManager.Version> versions, int current,
		@Nullable String key, @Nullable String reply) {}

	/**
	 * Reads {@code build.json} of the given folder and returns the versions list
	 * plus the carried {@code key}/{@code reply} caches, or {@code null} if the file is
	 * absent or broken.
	 */
	static @Nullable Loaded load(final Path dir) {
		final List<GhostManager.Version> out = new ArrayList<>();
		final Path f = dir.resolve("build.json");
		if (!Files.isRegularFile(f)) {
			LOG.warn("Architect: {} is missing", f);
			return null;
		}
		final int cur;
		final String key, reply;
		try {
			final JsonObject root = JsonParser.parseString(
				Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
			// A missing current reads as 0; its value is not checked against the version numbers.
			cur = root.has("current") ? root.get("current").getAsInt() : 0;
			final JsonElement k = root.get("key");
			// A blank key or reply is read as absent.
			key = k != null && k.isJsonPrimitive() && !k.getAsString().isBlank() ? k.getAsString() : null;
			final JsonElement r = root.get("reply");
			reply = r != null && r.isJsonPrimitive() && !r.getAsString().isBlank() ? r.getAsString() : null;
			// A missing versions array makes this loop throw, so the whole load returns null.
			for (final JsonElement el : root.getAsJsonArray("versions")) {
				final JsonObject o = el.getAsJsonObject();
				final String fileName = o.get("file").getAsString();
				// dir is compared as passed, so it must already be normalised like the resolved
				// file; otherwise every version is skipped.
				final Path file = dir.resolve(fileName).normalize();
				// Only a file directly in the build folder counts; anything else is skipped.
				if (!dir.equals(file.getParent()) || !Files.isRegularFile(file)) {
					continue;
				}
				// requested_origin and approved_area are optional.
				final BlockPos origin = GhostStateFile.pos(o.getAsJsonArray("origin"));
				final BlockPos requested = o.has("requested_origin")
					? GhostStateFile.pos(o.getAsJsonArray("requested_origin")) : origin;
				final JsonArray size = o.getAsJsonArray("size");
				AreaBounds area = null;
				if (o.has("approved_area") && o.get("approved_area").isJsonObject()) {
					final JsonObject a = o.getAsJsonObject("approved_area");
					final BlockPos lo = GhostStateFile.pos(a.getAsJsonArray("min"));
					final BlockPos hi = GhostStateFile.pos(a.getAsJsonArray("max"));
					area = AreaBounds.ofCorners(lo.getX(), lo.getY(), lo.getZ(),
						hi.getX(), hi.getY(), hi.getZ());
				}
				// number, name, origin and size are required. One entry lacking them throws and
				// discards the whole file, not only that entry.
				out.add(new GhostManager.Version(o.get("number").getAsInt(), file, origin, o.get("name").getAsString(),
					new Vec3i(size.get(0).getAsInt(), size.get(1).getAsInt(), size.get(2).getAsInt()),
					requested, area));
			}
		} catch (IOException | RuntimeException e) {
			LOG.warn("Architect: could not read {}", f, e);
			return null;
		}
		// The sort is stable, so versions with equal numbers keep their order from the file.
		out.sort((a, b) -> Integer.compare(a.number(), b.number()));
		return new Loaded(out, cur, key, reply);
	}

	static BlockPos pos(final JsonArray a) {
		return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
	}

	/**
	 * The array is [x, y, z], the order pos reads back.
	 */
	static JsonArray xyz(final Vec3i v) {
		final JsonArray a = new JsonArray();
		a.add(v.getX());
		a.add(v.getY());
		a.add(v.getZ());
		return a;
	}
}
