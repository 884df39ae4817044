package dk.solmevia.permissions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.ask.Question;
import dk.solmevia.i18n.Tr;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.tools.ToolRegistry;
import dk.solmevia.world.AreaBounds;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Gate run before each tool call. The returned future completes with null to let the call run, or
 * with the refusal text to hand back in its place.
 */
public final class PermissionGate implements ToolRegistry.Gate {

    /** Values of the answer's {@code choice}. */
    public static final int ALLOW = 0;
    public static final int DENY = 1;
    public static final int ALWAYS = 2;

    /**
     * An approved batch stays approved for this long (then it asks again).
     * Approvals are kept per batch identity, so one copy is never merged
     * with another.
     */
    static final long BATCH_TTL_NANOS = 900_000_000_000L; // 15 minutes

    private final Permissions permissions;
    private final Function<Question, CompletableFuture<JsonElement>> ask;
    /** True only when the tool the category exists for can be called at all. */
    private final Predicate<PermissionCategory> applies;
    /** Told the call id while a prompt is on screen. */
    private final Consumer<String> waiting;

    /**
     * An "Allow" answer keeps the approval open for the batch it came from,
     * with the moment it was given: approvals lapse by age (BATCH_TTL_NANOS).
     * {@code left} counts how many more calls it admits; an upTo approval
     * admits any part from 1 up to the batch's part count.
     */
    private record Approved(CopyBatch batch, long at, int left, boolean upTo) {}
    /**
     * One entry per category, so a new approval in a category replaces the previous batch's entry.
     */
    private final Map<PermissionCategory, Approved> approved = new EnumMap<>(PermissionCategory.class);

    /** Nanosecond clock; replaceable in tests. */
    private final java.util.function.LongSupplier clock;

    public PermissionGate(Permissions permissions,
                          Function<Question, CompletableFuture<JsonElement>> ask,
                          Predicate<PermissionCategory> applies,
                          Consumer<String> waiting) {
        this(permissions, ask, applies, waiting, System::nanoTime);
    }

    PermissionGate(Permissions permissions,
                   Function<Question, CompletableFuture<JsonElement>> ask,
                   Predicate<PermissionCategory> applies,
                   Consumer<String> waiting,
                   java.util.function.LongSupplier clock) {
        this.clock = clock;
        this.permissions = permissions;
        this.ask = ask;
        this.applies = applies;
        this.waiting = waiting;
    }

    @Override
    public CompletableFuture<@Nullable String> check(ServerMessage.ToolCall call) {
        PermissionCategory category = PermissionCategory.of(call.name(), call.args());
        // A call passes unasked when it has no category, when its category runs freely or was
        // allowed for the session, or when the category does not apply right now.
        if (category == null
                || !permissions.needsApproval(category)
                || !applies.test(category)) {
            return CompletableFuture.completedFuture(null);
        }
        // A call belonging to an already approved batch passes without asking.
        CopyBatch batch = batch(category, call.name(), call.args());
        if (batch != null && covered(category, batch)) {
            return CompletableFuture.completedFuture(null);
        }

        // A copy is gated by two switches: the read that takes it in and the
        // save that puts it somewhere. When both would ask, ask once and
        // grant both, or neither, on one answer.
        boolean copy = category == PermissionCategory.LARGE_READS
                && batch != null && batch.parts() >= 1
                && permissions.needsApproval(PermissionCategory.EXPORTS)
                && applies.test(PermissionCategory.EXPORTS);

        // copy is only true with a non-null batch. requireNonNull throws if that batch carries no
        // box.
        Tr text = copy
                ? copyQuestionText(Objects.requireNonNull(batch.box()), batch.parts())
                : questionText(category, call.name(), call.args());
        // Option order must match ALLOW, DENY and ALWAYS, because the answer's choice is the
        // option's index.
        Question question = Question.of(text.resolve(), List.of(
                new Question.Option(Tr.of("architect.permission.option.allow").resolve(), null),
                new Question.Option(Tr.of("architect.permission.option.deny").resolve(), null),
                new Question.Option(Tr.of("architect.permission.option.always").resolve(), null)
        ), false);

        // The question is put first, and only then is the call id reported as waiting.
        CompletableFuture<JsonElement> answer = ask.apply(question);
        try {
            waiting.accept(call.callId());
        } catch (RuntimeException e) {
            // Only a status notice; it must never break the call.
        }

        // Map the choice to the gate's verdict: null lets the call run.
        return answer.handle((a, err) -> {
                    // A failed ask maps to -1 and lands in default, so it reads as a closed
                    // question, not an error.
                    int choice = err == null ? choice(a) : -1;
                    return switch (choice) {
                        case ALLOW -> {
                            if (batch != null) {
                                long at = clock.getAsLong();
                                // An export approval covers each remaining part once.
                                int left = category == PermissionCategory.EXPORTS
                                        ? batch.parts() - 1 : Integer.MAX_VALUE;
                                approved.put(category, new Approved(batch, at, left, false));
                                if (copy) {
                                    // The save half of the copy: same batch id,
                                    // no box, any part up to the count asked about.
                                    approved.put(PermissionCategory.EXPORTS,
                                            new Approved(new CopyBatch(batch.id(), null, batch.parts(), batch.name()),
                                                    at, batch.parts(), true));
                                }
                            }
                            yield null;
                        }
                        case DENY -> copy ? deniedCopy() : denied(category);
                        case ALWAYS -> {
                            // No batch entry is kept: the session grant makes needsApproval false
                            // for every later call.
                            permissions.allowForSession(category);
                            if (copy) permissions.allowForSession(PermissionCategory.EXPORTS);
                            yield null;
                        }
                        // Covers -1 (no answer, bad answer, failed ask) and any number outside
                        // 0..2.
                        default -> copy ? cancelledCopy() : cancelled(category);
                    };
                });
    }

    /**
     * The batch this call belongs to, or null when it names none, when its
     * bounds can't be read (large reads), or when it is not a part save
     * (exports).
     */
    private static @Nullable CopyBatch batch(PermissionCategory category, String tool, @Nullable JsonObject args) {
        CopyBatch b = CopyBatch.of(args);
        if (b == null || args == null) return null;
        return switch (category) {
            case LARGE_READS -> {
                try {
                    // A batch only counts when a box can be built around the call's bounds.
                    // Unreadable bounds mean no batch, so the call is asked about on its own.
                    yield b.boxAround(dk.solmevia.world.AreaBounds.fromArgs(args)) != null ? b : null;
                } catch (RuntimeException bad) {
                    yield null;
                }
            }
            // Only a schematic save without a box and with at least one part joins a batch.
            case EXPORTS -> "save_schematic".equals(tool) && b.box() == null && b.parts() >= 1 ? b : null;
            case GHOST_UPDATES, SCREENSHOTS -> null; // no batches
        };
    }

    /**
     * Whether this call's batch is covered by a still-live approval for the
     * same batch id and box. A plain approval needs the same part count and
     * is drawn down by one per call unless it runs freely; an upTo approval
     * admits parts 1..N and is replaced by a plain one for the call's batch.
     * A stale entry is removed.
     */
    private boolean covered(PermissionCategory category, CopyBatch b) {
        Approved a = approved.get(category);
        // Any mismatch (id, box, part count, or no calls left) leaves the entry alone and the call
        // is asked.
        if (a == null || !a.batch().id().equals(b.id())
                || !Objects.equals(a.batch().box(), b.box())
                || a.left() <= 0
                || (a.upTo()
                        ? !(b.parts() >= 1 && b.parts() <= a.batch().parts())
                        : a.batch().parts() != b.parts())) {
            return false;
        }
        // Age is checked only after a match, so a stale entry for some other batch stays until its
        // own batch comes by. The subtraction keeps nanoTime wraparound harmless; 900_000_000_000
        // ns is 900 s.
        if (clock.getAsLong() - a.at() > BATCH_TTL_NANOS) {
            approved.remove(category);
            return false;
        }
        if (a.upTo()) {
            // The first save fixes the part count. After a copy asked about 4 parts, a save saying
            // 3 parts leaves 2 more calls for 3-part saves.
            approved.put(category, new Approved(b, a.at(), b.parts() - 1, false));
        } else if (a.left() != Integer.MAX_VALUE) { // MAX = runs freely
            // At 0 the next call fails the left > 0 test and is asked again.
            approved.put(category, new Approved(a.batch(), a.at(), a.left() - 1, false));
        }
        return true;
    }

    /**
     * Returned as the call's result, so the text speaks to whoever made the call.
     */
    public static String denied(PermissionCategory category) {
        return "The player denied this " + what(category) + " (their permission settings ask first). "
                + "Don't retry it on your own; continue without it, or ask the player what they'd like instead.";
    }

    public static String cancelled(PermissionCategory category) {
        return "The player denied this " + what(category) + ": the permission question was closed without allowing it. "
                + "Don't retry it on your own.";
    }

    /** A refusal of a copy, which was asked for as read and save together. */
    public static String deniedCopy() {
        return "The player denied this copy (reading the area and saving it; their permission settings ask first). "
                + "Don't retry it on your own; continue without it, or ask the player what they'd like instead.";
    }

    public static String cancelledCopy() {
        return "The player denied this copy: the permission question was closed without allowing it. "
                + "Don't retry it on your own.";
    }

    /** One question for the whole copy. */
    static Tr copyQuestionText(AreaBounds box, int parts) {
        // A box 32 wide, 10 high and 16 deep reads "32×10×16".
        String size = box.sizeX() + "×" + box.sizeY() + "×" + box.sizeZ();
        return parts <= 1
                ? Tr.of("architect.permission.ask.copy.one", size)
                : Tr.of("architect.permission.ask.copy.many", size, parts);
    }

    private static String what(PermissionCategory category) {
        return switch (category) {
            case LARGE_READS -> "large area read";
            case EXPORTS -> "export";
            case SCREENSHOTS -> "screenshot";
            case GHOST_UPDATES -> "new ghost version";
        };
    }

    /** The question text for the category's own tool. */
    static Tr questionText(PermissionCategory category, JsonObject args) {
        return questionText(category, category.tool, args);
    }

    /** The question text naming the action, for the {@code tool} that was actually called. */
    static Tr questionText(PermissionCategory category, String tool, JsonObject args) {
        String key = "architect.permission.ask." + category.key();
        switch (category) {
            case LARGE_READS -> {
                // Throws NullPointerException when the args carry no readable box.
                var b = Objects.requireNonNull(PermissionCategory.readBox(args));
                return Tr.of(key, b.sizeX() + "×" + b.sizeY() + "×" + b.sizeZ());
            }
            case EXPORTS -> {
                // A schematic save names the batch and its part count.
                if ("save_schematic".equals(tool)) {
                    CopyBatch b = batch(category, tool, args);
                    // A batch name that cleans to nothing shows as "?"; it does not fall back to
                    // the name argument.
                    String name = b != null && b.name() != null
                            ? clean(b.name()) : name(args);
                    return Tr.of(key + ".copy",
                            name == null ? "?" : name,
                            b != null ? b.parts() : 1);
                }
                String name = name(args);
                return name == null ? Tr.of(key) : Tr.of(key + ".named", name);
            }
            case GHOST_UPDATES -> {
                String name = name(args);
                return name == null ? Tr.of(key) : Tr.of(key + ".named", name);
            }
            case SCREENSHOTS -> { return Tr.of(key); }
        }
        // Reached only by a category added without a case above.
        throw new IllegalStateException(category.name());
    }

    /** The call's {@code name} argument, cleaned for display, or null. */
    private static @Nullable String name(JsonObject args) {
        JsonElement n = args.get("name");
        // A name that is not a JSON string is treated as absent.
        if (n == null || !n.isJsonPrimitive() || !n.getAsJsonPrimitive().isString()) return null;
        return clean(n.getAsString());
    }

    /** Control characters replaced, whitespace stripped, length capped; null when empty. */
    private static @Nullable String clean(String raw) {
        String s = raw.replaceAll("\\p{Cntrl}", " ").strip();
        if (s.isEmpty()) return null;
        // A 60-character name becomes its first 47 characters plus "…", 48 in all.
        return s.length() > 48 ? s.substring(0, 47) + "…" : s;
    }

    /** The chosen option's index, or -1 when the answer carries none. */
    private static int choice(@Nullable JsonElement a) {
        if (a == null || !a.isJsonObject()) return -1;
        JsonElement c = a.getAsJsonObject().get("choice");
        return c != null && c.isJsonPrimitive() && c.getAsJsonPrimitive().isNumber() ? c.getAsInt() : -1;
    }
}
