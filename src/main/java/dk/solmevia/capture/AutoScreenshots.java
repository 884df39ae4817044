package dk.solmevia.capture;

import dk.solmevia.ghost.GhostManager;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds automatic screenshots to outgoing messages.
 *
 * <p>A screenshot of the view is captured at send time, and a ghost-update frame
 * is kept whenever the ghost's current version changes; both are merged with the
 * pending attachments into one bounded batch.
 */
public final class AutoScreenshots implements MessageAttachments {
	private static final Logger LOG = LoggerFactory.getLogger("architect");

	/**
	 * The leading NUL keeps this distinct from "" (no ghost version) and from ghost file paths.
	 */
	private static final String UNOBSERVED = "\0unobserved";

	/** How often the ghost version is polled. */
	private static final int POLL_EVERY_TICKS = 5;
	/** Ticks to wait after a ghost change before capturing. */
	private static final int GHOST_SETTLE_TICKS = 20;
	/**
	 * How long a send waits for its screenshot.
	 */
	private static final long SEND_CAPTURE_TIMEOUT_MS = 2000;

	private final ScreenCapture capture;
	private final PendingAttachments pending;
	private final Supplier<@Nullable GhostManager> ghosts;
	private final Executor clientThread;

	private boolean enabled;
	private int tick;

	private String lastGhostKey = AutoScreenshots.UNOBSERVED;
	/**
	 * -1 means no ghost capture is scheduled.
	 */
	private int ghostDueTick = -1;
	private int ghostDueVersion;

	private @Nullable Attachment latestGhostShot;
	private int latestGhostVersion;

	public AutoScreenshots(
		final ScreenCapture capture,
		final PendingAttachments pending,
		final Supplier<@Nullable GhostManager> ghosts,
		final Executor clientThread,
		final boolean enabled
	) {
		this.capture = capture;
		this.pending = pending;
		this.ghosts = ghosts;
		this.clientThread = clientThread;
		this.enabled = enabled;
	}

	/** Whether automatic screenshots are on. */
	public boolean enabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;

		// Turning off also drops the kept frame and any scheduled capture, so nothing stale goes
		// out after re-enabling.
		if (!enabled) {
			this.latestGhostShot = null;
			this.ghostDueTick = -1;
		}
	}

	/** The newest kept ghost-update frame. */
	public @Nullable Attachment latestGhostShot() {
		return this.latestGhostShot;
	}

	public int latestGhostVersion() {
		return this.latestGhostVersion;
	}

	/**
	 * Forgets the kept ghost-update frame.
	 */
	public void dropLatestGhostShot() {
		this.latestGhostShot = null;
	}

	/**
	 * Forgets all ghost state from the previous world.
	 */
	public void resetWorld() {
		this.lastGhostKey = AutoScreenshots.UNOBSERVED;
		this.ghostDueTick = -1;
		this.latestGhostShot = null;
	}

	/**
	 * Called at the end of every client tick.
	 */
	public void onEndTick(final Minecraft mc) {
		// Counts even while disabled or out of a world, so due ticks stay comparable.
		++this.tick;

		if (!this.enabled || mc.level == null) {
			return;
		}

		if ((this.tick % AutoScreenshots.POLL_EVERY_TICKS) == 0) {
			this.pollGhost();
		}

		// Fires once per change, then is cleared; pollGhost can push it later before then.
		if ((this.ghostDueTick >= 0) && this.tick >= this.ghostDueTick) {
			this.ghostDueTick = -1;

			final String key = this.lastGhostKey;
			final int version = this.ghostDueVersion;

			// State is only touched back on the client thread. A result is kept only if still
			// enabled and the ghost key is unchanged since scheduling.
			this.capture.request(AttachmentLimits.DEFAULT_LONG_SIDE, 0).whenComplete((shot, err) -> this.clientThread.execute(() -> {
			if (err != null) {
					// A failed capture just skips this ghost frame.
					AutoScreenshots.LOG.info("Architect: ghost screenshot skipped: {}", err.getMessage());
				} else if (this.enabled && key.equals(this.lastGhostKey)) {
					this.latestGhostShot = shot.toAttachment("ghost_update", version);
					this.latestGhostVersion = version;

					AutoScreenshots.LOG.info(
						"Architect: ghost screenshot for v{} kept ({}x{}, {} bytes)",
						version,
						shot.width(),
						shot.height(),
						shot.data().length
					);
				}
			}));
		}
	}

	/**
	 * Schedules a capture when the ghost's current version changes.
	 */
	private void pollGhost() {
	final GhostManager g = this.ghosts.get();
	if (g == null) {
	return;
	}

		final Optional<GhostManager.Version> current = g.currentVersion();
		// With no current version the key is "", which still differs from the sentinel.
		final String key = current.map(v -> v.file().toString()).orElse("");

		if (this.lastGhostKey.equals(AutoScreenshots.UNOBSERVED)) {
			/* First observation: start from the existing state without capturing. */
			this.lastGhostKey = key;

			return;
		}

		if (key.equals(this.lastGhostKey)) {
		return;
	}

		this.lastGhostKey = key;

		if (current.isPresent()) {
			/* Capture once the ghost has settled; a newer change pushes this back. */
			this.ghostDueTick = this.tick + AutoScreenshots.GHOST_SETTLE_TICKS;
			this.ghostDueVersion = current.get().number();
		} else {
			/* No ghost any more: drop the pending capture and the kept frame. */
			this.ghostDueTick = -1;
			this.latestGhostShot = null;
		}
	}

	@Override
	public boolean hasPlayerImages() {
		return this.pending.images() > 0;
	}

	@Override
	public CompletableFuture<Batch> prepare(final int textChars) {
		if (!this.enabled) {
		// No fresh screenshot, but pending items and any kept ghost frame still go through the
		// assembler.
		return CompletableFuture.completedFuture(this.build(null, textChars));
	}

		final CompletableFuture<Batch> out = new CompletableFuture<>();
		this.capture.request(AttachmentLimits.DEFAULT_LONG_SIDE, 0)
			// Send without a screenshot if the capture takes too long.
			.orTimeout(AutoScreenshots.SEND_CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
			.whenComplete((shot, err) -> this.clientThread.execute(() -> {
			if (err != null) {
					AutoScreenshots.LOG.warn("Architect: sending without screenshot: {}", err.getMessage());
				}

				try {
					// shot is used only when err is null; on failure or timeout the batch is built
					// without a fresh frame.
					out.complete(this.build(err == null ? shot.toAttachment("send", 0) : null, textChars));
				} catch (final RuntimeException e) {
					/* A failed build must never prevent the send. */
					AutoScreenshots.LOG.warn("Architect: could not build attachments", e);
					out.complete(Batch.EMPTY);
				}
			}));

		return out;
	}

	private Batch build(@Nullable final Attachment fresh, final int textChars) {
		/* The ghost frame is read, not taken; it is cleared only once the send completes. */
		final Attachment ghost = this.latestGhostShot;
		// Copies the pending items, so changes made before the send completes do not alter this
		// batch.
		final BatchAssembler.Result r = BatchAssembler.assemble(fresh, ghost, this.latestGhostVersion, List.copyOf(this.pending.items()), textChars,
			AttachmentLimits.MAX_FRAME_CHARS);

		if (r.attachments().isEmpty()) {
		return Batch.EMPTY;
		}

		// Runs once the send completes: only files that made it into the batch leave the pending
		// list.
		return new Batch(r.attachments(), r.indicator(), () -> {
			this.pending.removeSent(r.filesIncluded());

			/* Clear the kept ghost frame only if it went out and has not been
			 * replaced in the meantime. */
			if (r.ghostIncluded() && (this.latestGhostShot == ghost)) {
			this.latestGhostShot = null;
		}
		});
	}
}
