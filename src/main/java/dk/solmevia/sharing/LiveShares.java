package dk.solmevia.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dk.solmevia.i18n.Tr;
import dk.solmevia.io.AtomicFiles;
import dk.solmevia.net.ProtocolException;
import dk.solmevia.util.Gsons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live shares this client owns and follows, persisted in {@code architect-live-shares.json}.
 *
 * <p>An owned link republishes a fresh snapshot of {@link Owned#buildId} after the server reports
 * that the build changed; uploads are debounced, spaced by {@link #UPDATE_GAP_MS}, and given up
 * after {@link #MAX_UPLOAD_ATTEMPTS} failures. A followed link is polled with a backoff and, when
 * the follower opted in, applied automatically while its ghost is present.
 */
public final class LiveShares {

    /**
     * Declared through SLF4J's LoggerFactory; every message in this class is prefixed "Architect:"
     * by hand.
     */
    private static final Logger LOG = LoggerFactory.getLogger("architect");
    private static final Gson GSON = Gsons.NO_HTML;

    public static final String FILE = "architect-live-shares.json";

    /** Cadences, all in one place so the rules read at a glance. */
    static final long POLL_MS = 60_000L;
    /**
     * Ceiling for backoff: 60 s doubles to 120, 240 and 480 s, and then stops at 600 s.
     */
    static final long MAX_POLL_MS = 600_000L;
    /**
     * Once a link has had no new revision for this long, a conditional hit or stale answer
     * lengthens the interval; before that it resets to POLL_MS.
     */
    static final long IDLE_AFTER_MS = 600_000L;
    /** Quiet time before an owned link republishes after the build changes. */
    static final long UPLOAD_DEBOUNCE_MS = 10_000L;
    /** Minimum gap between two uploads of one owned link. */
    static final long UPDATE_GAP_MS = 31_000L;
    /** Wait after a failed or interrupted upload before trying again. */
    static final long RETRY_MS = 120_000L;
    /** Wait between attempts on a followed package. */
    static final long APPLY_RETRY_MS = 60_000L;
    /**
     * Counted by retryUpload: the first two failures reschedule, and the third sets dueAt to 0.
     */
    static final int MAX_UPLOAD_ATTEMPTS = 3;

    /**
     * Both caps keep the newest entries: adds drop from index 0, and load keeps the tail of the
     * list.
     */
    static final int MAX_OWNED = 100;
    static final int MAX_FOLLOWED = 20;

    /** Ambient world facts the polling and upload decisions need, kept off the timer so tests drive time. */
    public interface Host {
        long now();

        /** Whether a world is loaded and {@code buildId}'s ghost is present in it. */
        boolean ghostHere(String buildId);

        /** The owner's lineage key for {@code buildId}, or {@code null} when the build is not in their conversation. */
        @Nullable
        String lineageKey(String buildId);

        /**
         * With this host no ghost is ever present, so followers never poll or apply, and with no
         * lineage key every owned upload is skipped.
         */
        Host NONE = new Host() {
            @Override
            public long now() {
                return System.currentTimeMillis();
            }

            @Override
            public boolean ghostHere(String buildId) {
                return false;
            }

            @Override
            public @Nullable String lineageKey(String buildId) {
                return null;
            }
        };
    }

    /** A persisted link this client owns: a durable code whose snapshot the client republishes. */
    public static final class Owned {
        String code = "";
        String buildId = "";
        /** Title last uploaded. */
        String title = "";
        int @Nullable [] anchor;
        /**
         * Transient fields are not written by Gson, so after a load they are 0. A dueAt of 0 means
         * no upload is scheduled, and a lastUploadAt of 0 puts no update gap in the way.
         */
        transient long dueAt;
        transient long lastUploadAt;
        transient int attempts;

        public String code() {
            return code;
        }

        public String title() {
            return title;
        }
    }

    /** A persisted link this client follows, plus the follower's own placement choices. */
    public static final class Followed {
        String code = "";
        String buildId = "";
        String title = "";
        @Nullable String author;
        /** Revision installed here. */
        int applied;
        /** Newest revision the server reported or answered; the poll's base revision. */
        int seen;
        /** Revision explicitly set aside by this follower; only later edits surface again. */
        int kept;
        /** The placement origin of the opened package. */
        int[] origin = new int[3];
        /** Package-local shift last applied, subtracted again so the builder's shift ends up in the offset. */
        int @Nullable [] shift;
        /** Opt-in automatic application; off unless requested when opening. */
        boolean follow;
        /**
         * Runtime-only polling and apply state. Load resets the poll timing, and the rest starts
         * at its defaults.
         */
        transient long nextPollAt;
        transient long intervalMs = POLL_MS;
        transient long lastChangeAt;
        transient boolean polling;
        transient boolean applying;
        transient long nextApplyAt;

        public String code() {
            return code;
        }

        public String buildId() {
            return buildId;
        }

        public String title() {
            return title;
        }

        public @Nullable String author() {
            return author;
        }

        public int applied() {
            return applied;
        }

        public int seen() {
            return seen;
        }

        public boolean follow() {
            return follow;
        }

        /** Whether the server reports something newer than what this follower applied or set aside. */
        public boolean pending() {
            // Example: with seen 5, applied 4 and kept 5 this is false, because revision 5 was set
            // aside. Revision 6 would make it true again.
            return seen > applied && seen > kept;
        }

        public boolean applying() {
            return applying;
        }

        long intervalMs() {
            return intervalMs;
        }
    }

    private static final class Data {
        List<Owned> owned = new ArrayList<>();
        List<Followed> followed = new ArrayList<>();
    }

    private final SharingClient client;
    private final Host host;
    private final @Nullable Path file;

    private Data data = new Data();

    /** Freshly fetched metas awaiting the {@code Opened} that makes them live. */
    private final Map<String, SharingProtocol.LiveMeta> fetched = new HashMap<>();
    /** Code → follow intent, recorded at fetch time for the {@code Opened} that may follow. */
    private final Map<String, Boolean> followIntent = new HashMap<>();
    /** Codes whose apply is in flight, with the revision being installed. */
    private final Map<String, Integer> applyingRevision = new HashMap<>();
    /** The owned code whose background pack is running, if any. */
    private @Nullable String packing;

    LiveShares(SharingClient client, Host host, @Nullable Path file) {
        this.client = client;
        this.host = host;
        this.file = file;
        load();
    }

    public List<Owned> owned() {
        // Returns an unmodifiable snapshot of the list; its elements are the same live Owned
        // objects.
        return List.copyOf(data.owned);
    }

    public List<Followed> followed() {
        return List.copyOf(data.followed);
    }

    public @Nullable Followed followed(String code) {
        // A linear scan is enough because the list is capped at MAX_FOLLOWED.
        for (Followed f : data.followed) if (f.code.equals(code)) return f;
        return null;
    }

    public @Nullable Owned owned(String code) {
        for (Owned o : data.owned) if (o.code.equals(code)) return o;
        return null;
    }

    /**
     * The followed package to surface, if any: the first pending one whose ghost is here, otherwise
     * the last one whose ghost is here.
     */
    public @Nullable Followed shown() {
        // Overwritten on each present ghost, so the last one wins when nothing is pending.
        Followed best = null;
        for (Followed f : data.followed) {
            if (!ghostHere(f)) continue;
            if (f.pending()) return f;
            best = f;
        }
        return best;
    }

    /** A fetched live meta for {@code code}, if any. */
    public SharingProtocol.@Nullable LiveMeta fetchedMeta(String code) {
        SharingProtocol.LiveMeta m = fetched.get(code);
        // Metas stored for non-live shares stay hidden from callers.
        return m != null && m.live() ? m : null;
    }

    // Owned links

    /** Remember a link just created. A link without a build id is not tracked. */
    void addOwned(String code, @Nullable String buildId, String title, @Nullable BlockPos anchor) {
        if (buildId == null || buildId.isBlank()) {
            LOG.info("Architect: live share {} has no game build to follow", ShareCodes.display(code));
            return;
        }
        // Adding a code again replaces its entry and moves it to the end, the newest position.
        data.owned.removeIf(o -> o.code.equals(code));
        Owned o = new Owned();
        o.code = code;
        o.buildId = buildId;
        o.title = title;
        o.anchor = anchor == null ? null : new int[]{anchor.getX(), anchor.getY(), anchor.getZ()};
        // Creating the link counts as an upload, so the next one waits out the update gap.
        o.lastUploadAt = host.now();
        // Appended at the end, so trimming from index 0 drops the oldest link.
        data.owned.add(o);
        while (data.owned.size() > MAX_OWNED) data.owned.remove(0);
        save();
    }

    void forgetOwned(String code) {
        if (data.owned.removeIf(o -> o.code.equals(code))) save();
    }

    /** The server reported that {@code buildId}'s versions changed: republish. Debounced, rate-clamped. */
    void onGhostVersion(String buildId) {
        long now = host.now();
        for (Owned o : data.owned) {
            if (!o.buildId.equals(buildId)) continue;
            // Example: lastUploadAt is 0 and now is 100000, so dueAt is max(110000, 31000) =
            // 110000. If the last upload was 5 s ago, dueAt is now + 26000. Each further change
            // pushes the due time forward again.
            o.dueAt = Math.max(now + UPLOAD_DEBOUNCE_MS, o.lastUploadAt + UPDATE_GAP_MS);
            o.attempts = 0;
        }
    }

    /** Whether a background pack is running. */
    boolean packing() {
        return packing != null;
    }

    /** The background pack failed: schedule a retry for the link it was for. */
    void onPackFailed() {
        // Cleared before the lookup, so the next due link can start even if this one was
        // forgotten.
        String code = packing;
        packing = null;
        Owned o = code == null ? null : owned(code);
        if (o != null) {
            retryUpload(o);
        }
    }

    /** The finished pack feeding {@link SharingClient#packLive}: upload it as the link's next revision. */
    void onPacked(SharingProtocol.Packed packed) {
        String code = packing;
        packing = null;
        Owned o = code == null ? null : owned(code);
        if (o == null) return; // forgotten while the pack ran
        BlockPos shift = null;
        if (o.anchor != null && packed.anchor() != null) {
            // The shift is the packed anchor minus the anchor stored at creation. It is sent only
            // when inShift accepts it, and otherwise it is null.
            BlockPos s = packed.anchor().subtract(new BlockPos(o.anchor[0], o.anchor[1], o.anchor[2]));
            shift = SharingProtocol.inShift(s) ? s : null;
        }
        String body = SharingProtocol.revisionBody(packed, o.title, shift);
        SharingClient.Result r = client.signedInCall(
                (token, api) -> api.addRevision(token, o.code, body),
                answer -> {
                    o.lastUploadAt = host.now();
                    o.attempts = 0;
                    // A missing or non-primitive revision field is logged as 0.
                    int rev = answer.get("revision") != null && answer.get("revision").isJsonPrimitive()
                            ? answer.get("revision").getAsInt() : 0;
                    LOG.info("Architect: live share {} updated to revision {}", ShareCodes.display(o.code), rev);
                    client.notice(Tr.of("architect.share.live.uploaded", o.title, rev));
                },
                failure -> {
                    if ("not_found".equals(failure.reason())) {
                        // The link is gone: stop, and let the owner know instead of retrying.
                        data.owned.remove(o);
                        save();
                        client.notice(Tr.of("architect.share.live.stopped", o.title));
                    } else {
                        LOG.info("Architect: live share update failed ({})", failure.reason());
                        retryUpload(o);
                    }
                });
        if (r != SharingClient.Result.SENT) {
            LOG.info("Architect: live share update skipped ({})", r);
        }
    }

    private void retryUpload(Owned o) {
        // Example: failures 1 and 2 retry after 120 s. Failure 3 leaves dueAt at 0 until
        // onGhostVersion re-arms it.
        o.attempts++;
        o.dueAt = o.attempts < MAX_UPLOAD_ATTEMPTS ? host.now() + RETRY_MS : 0L; // give up: only a real edit retries
    }

    // Followed links

    /** A fetched meta to remember under {@code code}, for browse and the coming {@code Opened}. */
    void onFetched(SharingProtocol.LiveMeta meta) {
        // Keyed by code, so fetching the same code again replaces the earlier meta.
        fetched.put(meta.code(), meta);
        // Bounded: fetched-but-never-opened metas must not accumulate.
        if (fetched.size() > 16) fetched.keySet().removeIf(k -> !k.equals(meta.code()));
    }

    /** Record the follow intent for the {@code Opened} that may follow. */
    void followIntent(String code, boolean follow) {
        followIntent.put(code, follow);
    }

    /** Persist a follow the server just opened, with the opened origin as the placement. */
    void onOpened(SharingProtocol.Opened opened) {
        // Both entries are consumed even on a non-live open, so a stale intent can't carry over to
        // a later open of the same code.
        SharingProtocol.LiveMeta meta = fetched.remove(opened.code());
        Boolean follow = followIntent.remove(opened.code());
        if (meta == null || !meta.live()) return; // non-live opens persist nothing
        data.followed.removeIf(f -> f.code.equals(opened.code()));
        Followed f = new Followed();
        f.code = opened.code();
        f.buildId = opened.buildId();
        f.title = meta.title();
        f.author = meta.authorName();
        // applied and seen both start at the opened revision, so nothing is pending right after
        // opening.
        f.applied = meta.revision();
        f.seen = meta.revision();
        f.origin = new int[]{opened.origin().getX(), opened.origin().getY(), opened.origin().getZ()};
        f.shift = meta.shift() == null ? null
                : new int[]{meta.shift().getX(), meta.shift().getY(), meta.shift().getZ()};
        // A missing intent means not following.
        f.follow = follow != null && follow;
        long now = host.now();
        f.nextPollAt = now + POLL_MS;
        f.lastChangeAt = now;
        // Trimmed from index 0, so the oldest follows go first.
        data.followed.add(f);
        while (data.followed.size() > MAX_FOLLOWED) data.followed.remove(0);
        save();
    }

    // Ticking

    /** Called from the client ticker: owned uploads (one at a time) and follower polls/applies. */
    void tick() {
        long now = host.now();
        // Loops over a copy, so callbacks that remove a link cannot disturb the pass.
        for (Owned o : List.copyOf(data.owned)) {
            // Only one pack runs at a time. Links that are due while a pack runs keep their dueAt
            // and are tried on a later tick.
            if (o.dueAt <= 0 || now < o.dueAt || packing != null || client.packingCreate()) continue;
            // Cleared before the upload starts so it cannot fire twice. Only retryUpload or
            // onGhostVersion set it again.
            o.dueAt = 0L;
            String key = host.lineageKey(o.buildId);
            if (key == null) {
                // The build left this conversation: skip this upload. The link stays.
                LOG.info("Architect: live share {}: its build isn't in this conversation; not updated",
                        ShareCodes.display(o.code));
                continue;
            }
            // Recorded before the call because onPacked and onPackFailed read it to find the link.
            packing = o.code;
            if (client.packLive(key, o.title) != SharingClient.Result.SENT) {
                packing = null;
                retryUpload(o);
            }
        }
        for (Followed f : List.copyOf(data.followed)) {
            // An apply whose completion never arrived is freed once its retry wait has passed.
            if (f.applying && now >= f.nextApplyAt) {
                f.applying = false;
                applyingRevision.remove(f.code);
            }
            // A follower with no ghost here neither polls nor applies until one appears.
            if (!ghostHere(f)) continue;
            // An automatic apply needs opt-in, a pending revision, no apply in flight and an
            // expired retry wait.
            if (f.follow && f.pending() && !f.applying && now >= f.nextApplyAt) apply(f);
            if (!f.polling && now >= f.nextPollAt) poll(f);
        }
    }

    private boolean ghostHere(Followed f) {
        try {
            return host.ghostHere(f.buildId);
        } catch (RuntimeException e) {
            // A throw reads as no ghost (wait, never apply).
            return false;
        }
    }

    private void poll(Followed f) {
        // Stops overlapping polls for one link. Every callback path clears it.
        f.polling = true;
        client.anonymousCall(s -> {
            HostedShares.Poll p = s.poll(f.code, f.seen);
            // An unchanged answer becomes an empty object, which the success handler reads as a
            // conditional hit.
            return p.unchanged() ? new JsonObject() : p.body();
        }, body -> {
            f.polling = false;
            long now = host.now();
            if (body.size() == 0) {
                // Conditional hit: nothing newer for this code.
                backoff(f, now - f.lastChangeAt >= IDLE_AFTER_MS);
                return;
            }
            SharingProtocol.RevisionInfo info;
            try {
                info = SharingProtocol.parseRevision(body, f.code);
            } catch (ProtocolException e) {
                // A malformed answer must not stop polling: back off and try again.
                LOG.warn("Architect: refused a malformed live share answer: {}", e.getMessage());
                backoff(f, true);
                return;
            }
            // A revision at or below seen counts as no change.
            if (info.revision() <= f.seen) {
                backoff(f, now - f.lastChangeAt >= IDLE_AFTER_MS);
                return;
            }
            f.seen = info.revision();
            f.title = info.title();
            f.author = info.authorName();
            f.lastChangeAt = now;
            f.intervalMs = POLL_MS; // something just changed: check promptly again
            f.nextPollAt = now + POLL_MS;
            save();
            if (f.follow) {
                apply(f);
            } else {
                // Not following: only report the new revision.
                client.liveUpdate(f, false);
            }
        }, failure -> {
            f.polling = false;
            if ("not_found".equals(failure.reason())) {
                // The link is gone: forget it and say so.
                data.followed.remove(f);
                save();
                client.notice(Tr.of("architect.share.live.gone", f.title));
            } else {
                // Offline or throttled: back off quietly, the next attempt comes by itself.
                backoff(f, true);
            }
        });
    }

    /** Doubles the poll interval between {@link #POLL_MS} and {@link #MAX_POLL_MS} when {@code longer}, else resets it. */
    private void backoff(Followed f, boolean longer) {
        // Example: from 60 s the interval goes 120, 240, 480, then 600 s and stays there. The
        // inner max lifts any interval below POLL_MS back up to it first.
        if (!longer) f.intervalMs = POLL_MS;
        else f.intervalMs = Math.min(MAX_POLL_MS, Math.max(POLL_MS, f.intervalMs * 2));
        f.nextPollAt = host.now() + f.intervalMs;
    }

    /** Apply the newest revision to {@code code}'s package. */
    public SharingClient.Result update(String code) {
        Followed f = followed(code);
        if (f == null) return SharingClient.Result.INVALID;
        return apply(f);
    }

    private SharingClient.Result apply(Followed f) {
        // A second request while one is in flight reports SENT without fetching again.
        if (f.applying) return SharingClient.Result.SENT;
        if (!client.connected()) {
            // Offline: try again later.
            f.nextApplyAt = host.now() + APPLY_RETRY_MS;
            return SharingClient.Result.NOT_CONNECTED;
        }
        f.applying = true;
        // Arm the next attempt now, so a silently dropped completion retries instead of wedging.
        f.nextApplyAt = host.now() + APPLY_RETRY_MS;
        client.anonymousCall(s -> s.fetch(f.code, ""), body -> {
            SharingProtocol.LiveMeta meta;
            JsonObject share;
            try {
                meta = SharingProtocol.liveMeta(body, f.code);
                share = SharingProtocol.fetchedShare(body, f.code);
            } catch (ProtocolException | IllegalArgumentException e) {
                f.applying = false;
                LOG.warn("Architect: refused a malformed live share: {}", e.getMessage());
                client.localError("bad_reply");
                return;
            }
            // Offset arithmetic: subtract the shift baked into the applied package, add the
            // current one, so the builder's own move rides along.
            BlockPos origin = originFor(f, meta.shift());
            String frame;
            try {
                // The frame carries the origin, revision and share, and is sent as-is below.
                frame = SharingProtocol.update(f.code, f.buildId, origin, meta.revision(), share);
            } catch (IllegalArgumentException e) {
                f.applying = false;
                client.localError("bad_reply");
                return;
            }
            // Lets onApplyFailed and applyingAny see which followers have an install in flight.
            applyingRevision.put(f.code, meta.revision());
            // Never move the seen marker backwards.
            f.seen = Math.max(f.seen, meta.revision());
            // If the frame is not sent, the flag and the in-flight entry are rolled back. The
            // retry wait armed above still applies.
            if (!client.sendFrame(frame)) {
                f.applying = false;
                applyingRevision.remove(f.code);
                client.localError("unavailable");
            }
        }, failure -> {
            f.applying = false;
            if ("not_found".equals(failure.reason())) {
                data.followed.remove(f);
                save();
                client.notice(Tr.of("architect.share.live.gone", f.title));
            } else {
                client.localError(failure.reason());
            }
        });
        return SharingClient.Result.SENT;
    }

    /** The applied origin for a rebuild from {@code f}'s placement to package shift {@code shift}. */
    static BlockPos originFor(Followed f, @Nullable BlockPos shift) {
        // A null shift counts as zero. Example: origin (100,64,200), applied shift (2,0,0) and new
        // shift (5,0,-1) give (103,64,199).
        int[] base = f.shift == null ? new int[3] : f.shift;
        int sx = shift == null ? 0 : shift.getX();
        int sy = shift == null ? 0 : shift.getY();
        int sz = shift == null ? 0 : shift.getZ();
        return new BlockPos(
                f.origin[0] + sx - base[0],
                f.origin[1] + sy - base[1],
                f.origin[2] + sz - base[2]);
    }

    /** An update was applied: move the applied and seen markers forward, never backwards. */
    void onUpdated(SharingProtocol.Updated u) {
        Followed f = followed(u.code());
        // Removed even for an unknown code, so applyingAny can't stay true.
        applyingRevision.remove(u.code());
        if (f == null) return;
        f.applying = false;
        // The max keeps a late or repeated confirmation from moving applied backwards.
        f.applied = Math.max(f.applied, u.revision());
        f.seen = Math.max(f.seen, u.revision());
        // The follower adopts the build id the server reports for the installed revision.
        f.buildId = u.buildId();
        save();
        client.notice(Tr.of("architect.share.live.updated", f.title, u.revision()));
        if (f.follow) client.liveUpdate(f, true);
    }

    /** A failed apply: free the follower to retry after {@link #APPLY_RETRY_MS}. */
    void onApplyFailed() {
        // The failure names no code, so every follower with an install in flight is reset, and all
        // entries are cleared.
        for (Followed f : data.followed) if (f.applying && applyingRevision.containsKey(f.code)) {
            f.applying = false;
            f.nextApplyAt = host.now() + APPLY_RETRY_MS;
        }
        applyingRevision.clear();
    }

    boolean applyingAny() {
        return !applyingRevision.isEmpty();
    }

    // Player actions

    /** Poll every followed link on the next tick. */
    public void pollSoon() {
        // A value of 0 makes every link due. A poll still happens only while that link's ghost is
        // present.
        for (Followed f : data.followed) f.nextPollAt = 0L;
    }

    /** Set the current update aside; only later revisions prompt again. */
    public void keep(String code) {
        Followed f = followed(code);
        if (f != null) {
            // With kept equal to seen, pending is false until a newer revision raises seen.
            f.kept = f.seen;
            save();
        }
    }

    /** Turn automatic application for this code on or off. */
    public void setFollow(String code, boolean on) {
        Followed f = followed(code);
        if (f != null) {
            f.follow = on;
            save();
        }
    }

    /** Stop following {@code code}. */
    public void stop(String code) {
        if (data.followed.removeIf(f -> f.code.equals(code))) save();
    }

    // Persistence

    private void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            // Gson runs the field initializers, but an explicit JSON null still overwrites them.
            // That is why the checks below look for null fields.
            Data d = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            if (d == null) return;
            // Drops null entries and keeps only the newest entries up to each cap.
            d.owned = clean(d.owned, MAX_OWNED);
            d.followed = clean(d.followed, MAX_FOLLOWED);
            d.owned.removeIf(o -> ShareCodes.normalize(o.code) == null || o.buildId == null || o.title == null
                    || (o.anchor != null && o.anchor.length != 3));
            d.followed.removeIf(f -> ShareCodes.normalize(f.code) == null || f.buildId == null || f.title == null
                    || f.origin == null || f.origin.length != 3 || (f.shift != null && f.shift.length != 3));
            // Restart from a calm state: the first poll comes shortly after startup.
            long now = host.now();
            for (Followed f : d.followed) {
                f.intervalMs = POLL_MS;
                // The first poll comes 5 s after load, not a full POLL_MS.
                f.nextPollAt = now + 5_000L;
                f.lastChangeAt = now;
            }
            // Swapped in only after a full parse. A read or parse failure keeps the empty Data.
            data = d;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            LOG.warn("Architect: could not read {}; live shares start empty", FILE);
        }
    }

    private static <T> List<T> clean(@Nullable List<T> list, int max) {
        List<T> out = new ArrayList<>();
        if (list != null) for (T t : list) if (t != null) out.add(t);
        // Example: 25 entries with a max of 20 keep entries 5 through 24, a fresh list independent
        // of the input.
        return out.size() > max ? new ArrayList<>(out.subList(out.size() - max, out.size())) : out;
    }

    private void save() {
        if (file == null) return;
        try {
            // Written to a sibling ".tmp" file first and then moved over the real file by
            // AtomicFiles.replace, so the write never goes straight to the live file.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            AtomicFiles.replace(tmp, file);
        } catch (IOException e) {
            LOG.warn("Architect: could not save {}", FILE);
        }
    }

    // Utilities

    /** The part of a build key after its first dot, or {@code null} unless that is a valid lineage key. */
    public static @Nullable String lineageKey(@Nullable String buildKey) {
        if (buildKey == null) return null;
        // Example: "abc.Def_1" gives "Def_1". No dot, or a dot at index 0, gives null. "a.b.c"
        // yields "b.c", which the pattern rejects.
        String k = buildKey.substring(buildKey.indexOf('.') + 1);
        return buildKey.indexOf('.') > 0 && k.matches("[A-Za-z0-9_-]{1,16}") ? k : null;
    }
}
