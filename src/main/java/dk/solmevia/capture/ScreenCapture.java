package dk.solmevia.capture;

import com.google.gson.JsonObject;

import dk.solmevia.compat.DebugOverlay;
import dk.solmevia.compat.Hud;
import dk.solmevia.compat.render.Readback;
import dk.solmevia.telemetry.ErrorReporter;
import dk.solmevia.ui.ArchitectScreen;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On-demand framebuffer screenshots.
 *
 * <p>Queued requests are served on the client tick. When armed, the capturer hides the HUD and the debug overlay for
 * one clean frame, reads the main framebuffer back, and restores both overlays. Encoding to JPEG runs on this class's
 * own worker thread so the frame is not stalled by the CPU-side downscale.
 *
 * <p>Requests arriving while a menu other than the Architect screen is open wait for it to close; the wait is bounded
 * so a capture cannot stall forever behind a menu the player never closes.
 *
 * <p>{@link #request} returns a future completed once the readback and encode finish. Every request queued at arm
 * time is served by the same frame, and only one capture is in flight at a time.
 */
public final class ScreenCapture {

    /** One captured, encoded frame. */
    public record Shot(String mediaType, byte[] data, int width, int height,
                       int sourceWidth, int sourceHeight,
                       String facing, BlockPos position, float yaw, float pitch,
                       long latencyMs, long encodeMs) {
        /** As a {@code screenshot} attachment, optionally tagged with a ghost version. */
        public Attachment toAttachment(String source, int ghostVersion) {
            JsonObject extra = new JsonObject();
            extra.addProperty("source", source);
            // The ghost version is written only when it is positive, so 0 leaves the screenshot
            // untagged.
            if (ghostVersion > 0) {
                extra.addProperty("ghost_version", ghostVersion);
            }
            extra.addProperty("facing", facing);
            extra.add("position", xyz(position));
            return new Attachment("screenshot", mediaType, Base64.getEncoder().encodeToString(data),
                    null, width, height, data.length, extra);
        }

        /** As an {@code image} attachment whose source is the player's view. */
        public Attachment toViewAttachment() {
            JsonObject extra = new JsonObject();
            // This must match PlayerImages.VIEW so that sourceOf reports this attachment as taken
            // from the view.
            extra.addProperty("source", "view");
            extra.addProperty("facing", facing);
            extra.add("position", xyz(position));
            return new Attachment("image", mediaType, Base64.getEncoder().encodeToString(data),
                    null, width, height, data.length, extra);
        }

        /** The {@code screenshot} tool's result payload, with the image base64 in-band. */
        public JsonObject toToolResult() {
            JsonObject o = new JsonObject();
            o.addProperty("image_base64", Base64.getEncoder().encodeToString(data));
            o.addProperty("media_type", mediaType);
            o.addProperty("width", width);
            o.addProperty("height", height);
            o.addProperty("facing", facing);
            o.add("position", xyz(position));
            // Rounded to one decimal place: 123.456 becomes 1234.56, rounds to 1235, then gives
            // 123.5.
            o.addProperty("yaw", Math.round(yaw * 10) / 10.0);
            o.addProperty("pitch", Math.round(pitch * 10) / 10.0);
            return o;
        }
    }

    private enum State {
        /** Nothing in flight. */
        IDLE,
        /** Overlays hidden; waiting for the clean frame. */
        ARMED,
        /** Framebuffer readback in progress. */
        READING
    }

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** How many ticks a queued capture waits for the player's menu to close before giving up (5 s). */
    private static final int MAX_WAIT_FOR_MENU_TICKS = 100;

    /** Bound on the whole capture-to-callback window, so a readback that never finishes cannot hang requests (3 s). */
    private static final int MAX_CAPTURE_TICKS = 60;

    private record Request(int maxLongSide, int maxWidth, CompletableFuture<Shot> future) {
    }

    /** Set while a clean frame is armed; terminal frames are skipped while it holds. */
    private static volatile boolean hidingTerminal;

    /** How many terminal frames have been skipped while hiding. */
    private static int skippedTerminalFrames;

    /** Whether the most recent terminal frame was skipped. */
    private static volatile boolean hiddenFrameInTarget;

    /** Whether a clean frame is currently armed. */
    public static boolean hidingTerminal() {
        return hidingTerminal;
    }

    /** Called per terminal frame; returns true (and counts it) when the terminal should be skipped. */
    public static boolean skipTerminalFrame() {
        // This is recorded on every call. cleanFrameShowing therefore stays true for the frame
        // drawn while hiding, even after hidingTerminal clears, until a terminal frame draws
        // normally again.
        hiddenFrameInTarget = hidingTerminal;
        if (hidingTerminal) {
            skippedTerminalFrames++;
            return true;
        }
        return false;
    }

    /** Whether a clean frame is armed or the last terminal frame was skipped. */
    public static boolean cleanFrameShowing() {
        return hidingTerminal || hiddenFrameInTarget;
    }

    /** The number of terminal frames skipped so far. */
    public static int skippedTerminalFrames() {
        return skippedTerminalFrames;
    }

    /**
     * Filled by request and emptied only by drainQueue, which copies the list and then clears it.
     */
    private final List<Request> queue = new ArrayList<>();
    /**
     * One daemon thread, so encodes run one after another and never keep the JVM alive at exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "architect-capture");
        t.setDaemon(true);
        return t;
    });

    private State state = State.IDLE;
    /** The requests the armed capture serves — everything queued at arm time. */
    private List<Request> inFlight = List.of();
    /** Ticks spent waiting for the current menu to close. */
    private int waitTicks;
    /** Ticks since the current capture was armed — the timeout clock. */
    private int captureTicks;
    /** Monotonic nanosecond time at which the current clean frame was armed. */
    private long armedNanos;
    /**
     * These hold the player's HUD and debug settings from before arming. flagsSet makes
     * restoreFlags apply them only once, so a second restore cannot put stale values over later
     * changes.
     */
    private boolean savedHideGui;
    private boolean savedDebugOverlay;
    private boolean flagsSet;
    /** Player state at arm time — where the shot was taken from. */
    private String facing = "north";
    private BlockPos position = BlockPos.ZERO;
    private float yaw, pitch;

    /**
     * Queue a capture for the next clean frame, encoded down to {@code maxLongSide} on its long edge and no wider than
     * {@code maxWidth} ({@link ImageOps#fit}). Requests queued before the capture arms share one frame. Fails if no
     * world is open.
     */
    public CompletableFuture<Shot> request(int maxLongSide, int maxWidth) {
        CompletableFuture<Shot> f = new CompletableFuture<>();
        queue.add(new Request(maxLongSide, maxWidth, f));
        return f;
    }

    /** Called once per client tick — drives arming and timeout. */
    public void onEndTick(Minecraft mc) {
        switch (state) {
            case IDLE -> maybeArm(mc);
            case ARMED, READING -> {
                // This counts every tick after arming. On the 61st tick with no result, all
                // in-flight requests fail and the capturer is freed for the next arm.
                if (++captureTicks > MAX_CAPTURE_TICKS) {
                    LOG.warn("Architect: screenshot timed out in state {}", state);
                    // The overlays come back before the failure is reported. A late readback
                    // callback finds the state no longer READING, and completing already-failed
                    // futures has no effect.
                    restoreFlags(mc);
                    failAll(inFlight, "The screenshot did not finish in time.");
                    inFlight = List.of();
                    state = State.IDLE;
                }
            }
        }
    }

    private void maybeArm(Minecraft mc) {
        // With nothing queued, reset the menu wait so the next request starts with a fresh budget.
        if (queue.isEmpty()) {
            waitTicks = 0;
            return;
        }
        LocalPlayer player = mc.player;
        // With no world there is nothing to capture, so everything queued fails at once instead of
        // waiting.
        if (mc.level == null || player == null) {
            failAll(drainQueue(), "No world is open.");
            return;
        }
        // The Architect screen does not block a capture. Any other open menu holds the whole queue
        // until it closes or the wait runs out.
        if (mc.gui.screen() != null && !(mc.gui.screen() instanceof ArchitectScreen)) {
            if (++waitTicks > MAX_WAIT_FOR_MENU_TICKS) {
                failAll(drainQueue(), "A menu is open in the game; the player has to close it first.");
                // Reset the wait so requests queued after this failure get their own full wait.
                waitTicks = 0;
            }
            return;
        }
        waitTicks = 0;
        // The clean frame belongs to THESE requests: anything queued while the HUD was already down arms at a later
        // tick and waits for its own frame.
        inFlight = drainQueue();
        // The pose is taken at arm time, so the Shot reports where the player stood when the clean
        // frame was requested, not where they stood when encoding finished.
        facing = player.getDirection().getSerializedName();
        position = player.blockPosition();
        yaw = Mth.wrapDegrees(player.getYRot());
        pitch = player.getXRot();
        // Read the current values before overwriting them, because restoreFlags puts these back.
        savedHideGui = Hud.hidden(mc);
        savedDebugOverlay = DebugOverlay.visible(mc);
        Hud.setHidden(mc, true);
        DebugOverlay.setVisible(mc, false);
        hidingTerminal = true;
        flagsSet = true;
        state = State.ARMED;
        captureTicks = 0;
        // This starts the latency clock that is reported as frame+readback time.
        armedNanos = System.nanoTime();
        // Runs after the next frame has rendered without the HUD.
        mc.schedule(() -> afterCleanFrame(mc));
    }

    private void afterCleanFrame(Minecraft mc) {
        if (state != State.ARMED) {
            return; // the capture timed out before the clean frame arrived
        }
        restoreFlags(mc); // the user's overlays return immediately
        List<Request> requests = inFlight;
        state = State.READING;
        // Copy the pose and arm time into locals. Once the state returns to IDLE, the next arm
        // overwrites these fields while this frame may still be encoding.
        String facingNow = facing;
        BlockPos posNow = position;
        float yawNow = yaw, pitchNow = pitch;
        long armed = armedNanos;
        // Encoding happens on the worker thread once the frame has been read back.
        boolean reading = Readback.readMain(mc, frame -> {
            // Reset only while still READING. After a timeout another capture may already be
            // ARMED, and forcing IDLE would make its afterCleanFrame return early.
            if (state == State.READING) {
                state = State.IDLE;
                inFlight = List.of();
            }
            if (frame == null) {
                failAll(requests, "The screenshot could not be read.");
                return;
            }
            long latencyMs = (System.nanoTime() - armed) / 1_000_000L;
            // The state is already IDLE here, so the next capture can arm while this one encodes
            // on the worker.
            worker.execute(() -> encode(requests, frame.rgba(), frame.width(), frame.height(), latencyMs,
                    facingNow, posNow, yawNow, pitchNow));
        });
        // When readMain reports that no read was started, fail the requests and return to IDLE
        // here.
        if (!reading) {
            failAll(requests, "The screenshot could not be read.");
            state = State.IDLE;
        }
    }

    private static void encode(List<Request> requests, byte[] rgba, int w, int h, long latencyMs,
                               String facing, BlockPos pos, float yaw, float pitch) {
        try {
            long t0 = System.nanoTime();
            // The frame is converted once, and every request downscales from the same full-size
            // pixels.
            int[] full = ImageOps.fromBottomUpRgba(rgba, w, h);
            for (Request r : requests) {
                long t1 = System.nanoTime();
                ImageOps.Size s = ImageOps.fit(w, h, r.maxLongSide(), r.maxWidth());
                int[] px = ImageOps.downscale(full, w, h, s.width(), s.height());
                byte[] jpeg = ImageOps.jpeg(px, s.width(), s.height(), 0.85F);
                // The shared conversion time is charged to the first request only, so it is not
                // counted twice across requests.
                long encodeMs = (System.nanoTime() - t1 + (r == requests.get(0) ? t1 - t0 : 0)) / 1_000_000L;
                LOG.info("Architect: screenshot {}x{} -> {}x{} jpeg {} bytes (frame+readback {} ms, encode {} ms)", w, h, s.width(), s.height(), jpeg.length, latencyMs, encodeMs);
                r.future().complete(new Shot("image/jpeg", jpeg, s.width(), s.height(), w, h, facing, pos, yaw, pitch, latencyMs, encodeMs));
            }
        } catch (Throwable t) {
            // Every request is failed. Futures already completed earlier in the loop keep their
            // Shot, because completeExceptionally has no effect on them.
            LOG.warn("Architect: screenshot encoding failed", t);
            ErrorReporter.reportError("capture", t);
            failAll(requests, "The screenshot could not be encoded.");
        }
    }

    private void restoreFlags(Minecraft mc) {
        // Cleared unconditionally, so terminal frames resume even when the flags were already
        // restored.
        hidingTerminal = false;
        if (flagsSet) {
            flagsSet = false;
            Hud.setHidden(mc, savedHideGui);
            DebugOverlay.setVisible(mc, savedDebugOverlay);
        }
    }

    private List<Request> drainQueue() {
        List<Request> out = new ArrayList<>(queue);
        queue.clear();
        return out;
    }

    /**
     * Each future fails with an IllegalStateException whose message is meant for the caller.
     */
    private static void failAll(List<Request> requests, String message) {
        for (Request r : requests) {
            r.future().completeExceptionally(new IllegalStateException(message));
        }
    }

    private static JsonObject xyz(BlockPos p) {
        JsonObject o = new JsonObject();
        o.addProperty("x", p.getX());
        o.addProperty("y", p.getY());
        o.addProperty("z", p.getZ());
        return o;
    }
}
