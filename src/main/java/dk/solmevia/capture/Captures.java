package dk.solmevia.capture;

import dk.solmevia.ArchitectSession;
import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.i18n.Tr;
import dk.solmevia.map.MapSidebar;
import dk.solmevia.settings.ScreenshotGate;
import dk.solmevia.ui.ArchitectScreen;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entry point for screenshots. Wires up the {@link ScreenCapture}, the {@link
 *  PendingAttachments} it fills, the ghost-following {@link AutoScreenshots},
 *  the one-time privacy notice, and the {@code take_screenshot} chat tool. The
 *  same {@link PendingAttachments} is fed by dropped files, pasted images and
 *  fetched links.
 */
public final class Captures {

    /** One pending attachment as the panel shows it. Image chips carry their
     *  thumbnail; a link offer carries an {@code action} that fetches the link,
     *  plus the host and path it shows. */
    public record Chip(Tr label, Runnable remove, Tr name, PlayerImages.@Nullable Thumb thumb,
                       boolean image, @Nullable Runnable action, @Nullable String host,
                       @Nullable String path) {
        /** A plain file or ghost-shot chip: no preview, no link, no action. */
        public Chip(Tr label, Runnable remove, Tr name) {
            // A null thumb together with image=false keeps the panel from trying to draw a
            // preview.
            this(label, remove, name, null, false, null, null, null);
        }
    }

    public static final String TOOL_SCREENSHOT = "take_screenshot";

    private interface ImageLoader {
        Attachment load() throws FileAttachments.RejectedException;
    }

    /** The one-time notice, phrased for whether screenshots are on. */
    public static final Tr NOTICE_ON = Tr.of("architect.privacy.on");
    public static final Tr NOTICE_OFF = Tr.of("architect.privacy.off");

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    private static @Nullable ArchitectSession session;
    private static final ScreenCapture capture = new ScreenCapture();
    private static final PendingAttachments pending = new PendingAttachments();
    private static @Nullable AutoScreenshots auto;

    /** Async attachment loads still running off the render thread. */
    private static final AtomicInteger loading = new AtomicInteger();

    /** One dedicated worker for file reads, decodes and thumbnails. Daemon: a
     *  decode in flight at exit must not hold the client open. */
    private static final ExecutorService fileWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "architect-attachments");
        t.setDaemon(true);
        return t;
    });

    /** URL fetches get their own worker, so a slow download does not queue
     *  behind file decodes or hold them up. */
    private static final ExecutorService downloadWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "architect-downloads");
        t.setDaemon(true);
        return t;
    });

    private static boolean noticeShown;

    /** Per-attachment previews, keyed by identity and built off the render
     *  thread. Entries for attachments no longer pending are dropped when the
     *  chips are listed. */
    private static final Map<Attachment, PlayerImages.Thumb> thumbs =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private static boolean viewCapturing;

    /** The clipboard source, resolved on first paste and kept. */
    private static ClipboardPaste.@Nullable Source clipboard;

    /** The URL fetcher, built on first use and kept. */
    private static @Nullable ImageDownloader downloader;

    /** The offered web-image link, shown as a chip until it is clicked,
     *  removed, or its URL leaves the input box. */
    private static @Nullable URI offeredLink;

    private Captures() {
    }

    public static void install(ArchitectSession s) {
        session = s;

        boolean autoScreenshots = s.settings().screenshots();
        // It is created before the listeners below are registered, because they dereference it.
        auto = new AutoScreenshots(capture, pending, Ghosts::manager,
                r -> Minecraft.getInstance().execute(r), autoScreenshots);
        s.setAttachments(auto);
        // Settings flips the same thing at runtime, without a chat line.
        s.addSettingsListener(settings -> auto.setEnabled(settings.screenshots()));

        s.tools().registerAsync(TOOL_SCREENSHOT, ScreenshotGate.gated(() -> s.settings().screenshots(), args -> {
            // Without max_width the long side is 1024 px; with it, the width is
            // clamped to 64..1568 and the long side allowed up to 1568.
            int maxWidth = 0;
            int longSide = 1024;
            if (args.has("max_width")) {
                try {
                    // Example: 2000 becomes 1568 and 10 becomes 64. A value that is not an int
                    // throws from getAsInt and is reported as an argument error.
                    maxWidth = Math.max(64, Math.min(1568, args.get("max_width").getAsInt()));
                    longSide = 1568;
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("max_width must be an integer");
                }
            }
            // Notes the screenshot in the transcript once it is taken.
            CompletableFuture<ScreenCapture.Shot> shot = capture.request(longSide, maxWidth);
            // This only reports in the transcript. The tool result comes from the separate
            // thenApply chain below.
            shot.thenAccept(sh -> Minecraft.getInstance().execute(
                    () -> s.conversation().addSystem(Tr.of("architect.screenshot.taken"))));
            return shot.thenApply(ScreenCapture.Shot::toToolResult);
        }));

        // Suggestions: one number per chip, 1–N in display order, plus "all".
        s.commands().register("remove", Captures::removeCommand,
                new SlashCommands.ArgSpec("[n]|all", () -> {
                    List<String> v = new ArrayList<>();
                    // The list is rebuilt on each call, so the numbers follow the current chips,
                    // including ghost, link and map chips.
                    for (int i = 1; i <= chips().size(); i++) v.add(String.valueOf(i));
                    v.add("all");
                    return v;
                }));

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            capture.onEndTick(mc);
            auto.onEndTick(mc);
        });

        // The auto-screenshot state is per world: reset on both join and
        // disconnect.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> auto.resetWorld());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> auto.resetWorld());

        // One-time notice, the first time the Architect screen opens.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof ArchitectScreen && !noticeShown) {
                noticeShown = true;
                s.conversation().addSystem(auto.enabled() ? NOTICE_ON : NOTICE_OFF);
            }
        });

        LOG.info("Architect: screenshots installed (autoScreenshots={})", autoScreenshots);
    }

    public static ScreenCapture capture() {
        return capture;
    }

    public static PendingAttachments pending() {
        return pending;
    }

    public static @Nullable AutoScreenshots auto() {
        return auto;
    }

    /** Number of attachment loads still in flight. */
    public static int loadingCount() {
        return loading.get();
    }

    /** Drop path: read the files off the render thread and attach each on the
     *  way back. */
    public static void onFilesDropped(List<Path> paths) {
        ArchitectSession s = session;
        if (s == null) return;
        for (Path p : paths) {
            // getFileName() is null for a path with no name element, such as a root, so the whole
            // path is shown instead.
            String name = p.getFileName() == null ? p.toString() : p.getFileName().toString();
            // Filtered on the name, before any read.
            if (!FileAttachments.isSupportedName(name)) {
                s.conversation().addSystem(Tr.of("architect.attach.unsupported", name));
                continue;
            }
            // The count goes up before submission and comes down in whenComplete, which runs on
            // success and on failure alike, so it stays balanced.
            loading.incrementAndGet();
            java.util.concurrent.CompletableFuture
                    .supplyAsync(() -> {
                        try {
                            return FileAttachments.load(p);
                        } catch (FileAttachments.RejectedException e) {
                            // Carried unchecked so the translatable text
                            // reaches the completion callback.
                            throw new RejectedFile(e.text());
                        }
                    }, fileWorker)
                    .whenComplete((att, err) -> Minecraft.getInstance().execute(() -> {
                        loading.decrementAndGet();
                        if (err != null) {
                            // supplyAsync wraps the thrown exception in a CompletionException, so
                            // the cause is unwrapped to find a RejectedFile.
                            Throwable c = err.getCause() != null ? err.getCause() : err;
                            s.conversation().addSystem(c instanceof RejectedFile r
                                    ? r.text : Tr.of("architect.attach.failed", name));
                            return;
                        }
                        if (add(s, att)) {
                            LOG.info("Architect: attached {} ({} bytes, {})",
                                    name, att.bytes(), att.mediaType());
                        }
                    }));
        }
    }

    /** Adds to the pending list, reporting a rejection in the transcript. */
    private static boolean add(ArchitectSession s, Attachment att) {
        // A non-null result is the translatable reason for refusing the attachment.
        Tr problem = pending.add(att);
        if (problem != null) {
            s.conversation().addSystem(problem);
            return false;
        }
        if (PlayerImages.counts(att)) {
            // The thumbnail is built on the file worker, off the render thread.
            fileWorker.execute(() -> {
                PlayerImages.Thumb t = PlayerImages.thumbOf(att);
                if (t != null) thumbs.put(att, t);
            });
        }
        return true;
    }

    /** A view capture is in flight. */
    public static boolean viewCapturing() {
        return viewCapturing;
    }

    /** True while another image would fit. */
    public static boolean roomForImage() {
        return pending.roomForImage();
    }

    /** Captures the current view and attaches it like a dropped image. */
    public static void attachView() {
        ArchitectSession s = session;
        // viewCapturing allows only one capture in flight, and it is cleared in the callback on
        // either outcome.
        if (s == null || viewCapturing) return;
        // Checked before capturing, so a full list is reported right away.
        if (!pending.roomForImage()) {
            s.conversation().addSystem(
                    Tr.of("architect.attach.too_many_images", 3));
            return;
        }
        viewCapturing = true;
        loading.incrementAndGet();
        // A long side of 1024 with no width cap is the same as the tool's defaults.
        capture.request(1024, 0).whenComplete((shot, err) -> Minecraft.getInstance().execute(() -> {
            viewCapturing = false;
            loading.decrementAndGet();
            if (err != null) {
                Throwable c = err.getCause() != null ? err.getCause() : err;
                LOG.info("Architect: view not attached: {}", c.getMessage());
                s.conversation().addSystem(Tr.of("architect.attach.view_failed"));
                return;
            }
            Attachment a = shot.toViewAttachment();
            if (add(s, a)) {
                LOG.info("Architect: attached the view ({}x{}, {} bytes)",
                        a.width(), a.height(), a.bytes());
            }
        }));
    }

    /** Ctrl+V: the clipboard's text goes to the box, while files, image bytes
     *  and image links found on the clipboard are attached, fetched or offered. */
    public static void paste(@Nullable String clipboardText, Consumer<String> insertText) {
        ArchitectSession s = session;
        // Resolved on first paste and kept.
        ClipboardPaste.Source src = clipboard;
        // The source is cached, so a failing source is not rebuilt on later pastes.
        if (src == null) src = clipboard = NativeClipboard.create();
        ClipboardPaste.Plan plan;
        try {
            plan = ClipboardPaste.plan(clipboardText, src);
        } catch (RuntimeException | LinkageError e) {
            // A failing source still lets the plain text through.
            LOG.warn("Architect: reading the clipboard failed", e);
            plan = new ClipboardPaste.Plan(clipboardText, List.of(), null, null, null, null);
        }

        // The text is inserted before the session check, so pasting works before install().
        if (plan.text() != null && !plan.text().isEmpty()) insertText.accept(plan.text());
        if (s == null) return; // not installed yet: the text pass is all there is
        if (plan.message() != null) s.conversation().addSystem(plan.message());

        // This reuses the drop path, including its per-name filtering and the transcript messages.
        if (!plan.files().isEmpty()) { onFilesDropped(plan.files()); }
        byte[] image = plan.image();
        if (image != null) {
            loadImage(s, fileWorker, () -> PlayerImages.fromBytes(image, "clipboard", null),
                    Tr.of("architect.attach.failed", Tr.of("architect.attach.pasted")));
        }
        // A fetch is explicit, so its failures are reported. An offer only waits for a click.
        if (plan.fetch() != null) { fetchLink(s, plan.fetch(), true); }
        if (plan.offer() != null) { offeredLink = plan.offer(); }
    }

    /** Downloads a linked image on the download worker and attaches it. A
     *  non-[explicit] fetch fails silently. */
    private static void fetchLink(ArchitectSession s, URI link, boolean explicit) {
        ImageDownloader dl = downloaderFor();
        loadImage(s, downloadWorker, () -> {
            ImageDownloader.Downloaded d = dl.fetch(link);
            return PlayerImages.fromBytes(d.data(), "url", d.host());
        }, explicit ? Tr.of("architect.attach.link_failed", ImageDownloader.hostOf(link)) : null);
    }

    public static @Nullable URI offeredLink() {
        return offeredLink;
    }

    /** Loads an image off-thread and attaches it, after checking there is room.
     *  [failure] is the message shown on failure; null keeps failures silent. */
    private static void loadImage(ArchitectSession s, ExecutorService worker, ImageLoader loader, @Nullable Tr failure) {
        // This is checked before starting. pending.add may still refuse the image if the list
        // filled up during the load. With a null failure even the full-list case stays silent.
        if (!pending.roomForImage()) {
            if (failure != null) s.conversation().addSystem(
                    Tr.of("architect.attach.too_many_images", 3));
            return;
        }
        loading.incrementAndGet();
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return loader.load();
                    } catch (FileAttachments.RejectedException e) {
                        throw new RejectedFile(e.text());
                    }
                }, worker)
                .whenComplete((att, err) -> Minecraft.getInstance().execute(() -> {
                    loading.decrementAndGet();
                    if (err != null) {
                        Throwable c = err.getCause() != null ? err.getCause() : err;
                        if (failure != null) s.conversation().addSystem(
                                c instanceof RejectedFile r ? r.text : failure);
                        LOG.info("Architect: image not attached: {}", c.getMessage());
                        return;
                    }
                    if (add(s, att)) {
                        LOG.info("Architect: attached {} image {}x{} ({} bytes, {})",
                                PlayerImages.sourceOf(att), att.width(), att.height(), att.bytes(), att.mediaType());
                    }
                }));
    }

    private static ImageDownloader downloaderFor() {
        ImageDownloader d = downloader;
        if (d == null) {
            // The downloader is built lazily, so clearing the field through devDownloader(null)
            // makes the next fetch build a real one again.
            d = downloader = new ImageDownloader();
        }
        return d;
    }

    /** Development hook: a downloader over a fake transport whose resolver
     *  always answers a fixed address; null goes back to the real one. */
    public static void devDownloader(ImageDownloader.@Nullable Transport fake) {
        // The resolver ignores the host and always returns the same address.
        downloader = fake == null ? null
                : new ImageDownloader(fake,
                        host -> new InetAddress[]{InetAddress.getByAddress(host, new byte[]{93, -72, -41, 14})});
    }

    /** Development hook: replaces the clipboard source. */
    public static void devClipboard(ClipboardPaste.@Nullable Source fake) {
        clipboard = fake;
    }

    public static List<Chip> chips() {
        List<Chip> out = new ArrayList<>();
        AutoScreenshots shots = auto;
        // Chip order is ghost shot, pending items, link offer, then map chips. /remove n numbers
        // chips in that same order.
        if (shots != null && shots.latestGhostShot() != null) {
            out.add(new Chip(Tr.of("architect.attach.chip_ghost_shot", shots.latestGhostVersion()),
                    shots::dropLatestGhostShot,
                    Tr.of("architect.attach.ghost_shot", shots.latestGhostVersion())));
        }
        // Thumbnails survive only for attachments still pending.
        List<Attachment> items = pending.items();
        // This uses == to match the identity-keyed map, so an equal but distinct attachment does
        // not keep a thumbnail alive.
        thumbs.keySet().removeIf(k -> items.stream().noneMatch(i -> i == k));
        for (Attachment at : items) {
            boolean image = PlayerImages.counts(at);
            out.add(new Chip(image ? at.label() : Tr.of("architect.attach.chip_file", at.label()),
                    () -> pending.removeSent(List.of(at)), at.label(),
                    thumbs.get(at), image, null, null, null));
        }
        // The offer lapses once its URL is no longer in the input box.
        URI offer = offeredLink;
        ArchitectSession s = session;
        // Without a session there is no input box to check, so the offer is dropped.
        if (offer != null && (s == null || !s.input().text().contains(offer.toString()))) {
            offer = null;
            offeredLink = null;
        }
        if (offer != null) {
            URI link = offer;
            // The path and query, shown with the host.
            String path = link.getRawPath() == null ? "" : link.getRawPath()
                    + (link.getRawQuery() == null ? "" : "?" + link.getRawQuery());
            out.add(new Chip(Tr.of("architect.attach.link_offer"), () -> offeredLink = null,
                    Tr.of("architect.attach.link_offer_name", ImageDownloader.hostOf(link)),
                    null, false, () -> {
                        // The offer is cleared before fetching, so the link chip disappears from
                        // the next listing and one click fetches only once.
                        offeredLink = null;
                        if (session != null) {
                            fetchLink(session, link, true);
                        }
                    },
                    ImageDownloader.hostOf(link), path));
        }
        out.addAll(MapSidebar.pendingChips());
        return out;
    }

    /** Carries a rejection's translatable text out of an async load. */
    private static final class RejectedFile extends RuntimeException {
        final Tr text;

        RejectedFile(Tr text) {
            // Suppression and the stack trace are disabled because this exception only carries
            // text. The English form serves as the message for logs.
            super(text.english(), null, false, false);
            this.text = text;
        }
    }

    /** /remove n drops the n-th chip; bare /remove or /remove all drops them all. */
    static void removeCommand(CommandContext ctx, String args) {
        // This is a snapshot. Removing through its callbacks does not shift the indices used
        // below.
        List<Chip> chips = chips();
        if (chips.isEmpty()) {
            ctx.showSystemMessage(Tr.of("architect.remove.none"));
            return;
        }
        String arg = args.strip();
        if (arg.isEmpty() || arg.equalsIgnoreCase("all")) {
            // Every chip's own remove runs, so the ghost shot, files, the link offer and map chips
            // are all cleared.
            chips.forEach(c -> c.remove().run());
            ctx.showSystemMessage(Tr.of(chips.size() == 1 ? "architect.remove.removed_one" : "architect.remove.removed_many",
                    chips.size()));
            return;
        }
        int n;
        try {
            n = Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            ctx.showSystemMessage(Tr.of("architect.remove.usage"));
            return;
        }
        if (n < 1 || n > chips.size()) {
            ctx.showSystemMessage(Tr.of(chips.size() == 1 ? "architect.remove.only_one" : "architect.remove.only_many", chips.size()));
            return;
        }
        // The user's 1-based n maps onto the 0-based list.
        Chip c = chips.get(n - 1);
        c.remove().run();
        ctx.showSystemMessage(Tr.of("architect.remove.removed", c.name()));
    }
}
