package dk.solmevia.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Numbered area marks in build-local block coords, at most MAX at a time.
 *
 * Bound to one box snapshot: anything keyed to coordinates is dropped when the box changes instead
 * of silently pointing somewhere else. The scope is the box the marks were made against.
 */
public final class MapMarks {

	/** Number of mark slots. */
	public static final int MAX = 4;

	/** What the marks point into: the build, its version and its box. */
	public record Scope(String buildId, int version, int minX, int minY, int minZ, int sx, int sy, int sz) {
		boolean sameBox(final Scope o) {
			// Version is left out, so a new version of the build with the same box keeps its
			// marks.
			return buildId.equals(o.buildId) && minX == o.minX && minY == o.minY && minZ == o.minZ
				&& sx == o.sx && sy == o.sy && sz == o.sz;
		}
	}

	private final List<MapMark> marks = new ArrayList<>();
	private @Nullable Scope scope;

	public List<MapMark> marks() {
		// Callers get a copy and cannot change the marks through it.
		return List.copyOf(marks);
	}

	public boolean isEmpty() {
		return marks.isEmpty();
	}

	public int size() {
		return marks.size();
	}

	public @Nullable Scope scope() {
		return scope;
	}

	public boolean full() {
		return marks.size() >= MAX;
	}

	/** Lowest free slot, or 0 when all are taken. */
	public int nextFree() {
		// Slots are numbered 1 to MAX, so 0 can mean none free.
		for (int n = 1; n <= MAX; n++) {
			if (get(n) == null) return n;
		}
		return 0;
	}

	public @Nullable MapMark get(final int n) {
		for (final var m : marks) {
			if (m.n() == n) return m;
		}
		return null;
	}

	/** Adds a mark in the lowest free slot, corners in any order; null when full or unbound. */
	public @Nullable MapMark add(final int x0, final int y0, final int z0,
			final int x1, final int y1, final int z1) {
		final int n = nextFree();
		// No mark can be made until bind has set a scope.
		if (n == 0 || scope == null) return null;
		final var m = new MapMark(n, Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1),
			Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1));
		marks.add(m);
		// Marks are kept in slot order, so marks() and the export list them by number.
		marks.sort((p, q) -> Integer.compare(p.n(), q.n()));
		return m;
	}

	public boolean remove(final int n) {
		// A removed slot becomes free again, and nextFree hands it out next.
		return marks.removeIf(m -> m.n() == n);
	}

	public boolean clear() {
		final boolean had = !marks.isEmpty();
		marks.clear();
		return had;
	}

	/**
	 * Bind to the given box. A missing scope on either side or a different box drops all marks;
	 * returns whether anything was dropped. Re-binds to the same box keep them.
	 */
	public boolean bind(final @Nullable Scope now) {
		final boolean dropped;
		// Binding null clears the marks and leaves the object unbound, so add returns null until
		// the next bind.
		if (now == null || this.scope == null || !this.scope.sameBox(now)) {
			dropped = clear();
		} else {
			dropped = false;
		}
		// The scope is replaced even when the marks are kept, so the stored version follows the
		// latest bind.
		this.scope = now;
		return dropped;
	}

	/**
	 * The export: the bound scope plus each mark's number and min/max corners. Null when unbound or
	 * empty.
	 */
	public @Nullable JsonObject toJson(final String view) {
		final var s = scope;
		if (s == null || marks.isEmpty()) return null;
		final var o = new JsonObject();
		o.addProperty("build_id", s.buildId());
		o.addProperty("version", s.version());
		o.add("min", xyz(s.minX(), s.minY(), s.minZ()));
		o.add("size", xyz(s.sx(), s.sy(), s.sz()));
		o.addProperty("view", view);
		final var arr = new JsonArray();
		for (final var m : marks) {
			final var e = new JsonObject();
			e.addProperty("n", m.n());
			e.add("min", xyz(m.minX(), m.minY(), m.minZ()));
			e.add("max", xyz(m.maxX(), m.maxY(), m.maxZ()));
			arr.add(e);
		}
		o.add("marks", arr);
		return o;
	}

	private static JsonObject xyz(final int x, final int y, final int z) {
		final var o = new JsonObject();
		o.addProperty("x", x);
		o.addProperty("y", y);
		o.addProperty("z", z);
		return o;
	}

	/**
	 * Adds the mark export to a state object as "area_marks" (no effect when either is null);
	 * returns the state.
	 */
	public static @Nullable JsonObject attach(final @Nullable JsonObject state, final @Nullable JsonObject marks) {
		if (state != null && marks != null) state.add("area_marks", marks);
		return state;
	}
}
