package dk.solmevia.creative;

import dk.solmevia.world.AreaBounds;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * The host paster contract: {@link #prepare} a source, then {@link #start} it
 * as a {@link Job}, or {@link #discard} it unused.
 */
public interface Paster {
	/** How a paste is delivered to the world. */
	enum Mode { DIRECT, COMMANDS }

	/** A prepared source with its bounding box and, optionally, its written cells. */
	interface Prepared {
		AreaBounds box();
		/**
		 * Pasters that don't report their written cells keep this null default.
		 */
		default @Nullable Written written() { return null; }
	}

	/** A running paste: its mode, chunk progress and eventual result. */
	interface Job {
		Mode mode();
		int remainingChunks();
		int totalChunks();
		CompletableFuture<Result> result();
	}

	/** The outcome of a finished paste. */
	record Result(Mode mode, int chunks, long millis) {}

	/**
	 * Each Prepared is meant to go to start or to discard.
	 */
	Prepared prepare(PasteSource source);

	/** The delivery mode this paster uses. */
	Mode mode();

	default boolean strictCommands() { return true; }

	/**
	 * Returns the conflicting placement's name when {@code box} overlaps a
	 * foreign placement, or null when there's no overlap.
	 */
	@Nullable String foreignPlacementOverlapping(AreaBounds box);

	/** Starts pasting a prepared source. */
	Job start(Prepared prepared);

	/** Releases a prepared source that won't be started. */
	void discard(Prepared prepared);
}
