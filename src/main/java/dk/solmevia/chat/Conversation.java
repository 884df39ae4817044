package dk.solmevia.chat;

import dk.solmevia.ask.Question;
import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;

/**
 * The whole state of a chat: the entries, and the one turn that may be in flight.
 *
 * <p>Framework-free. The screen renders from it, so every way a turn can end - clean finish, the
 * player's stop, the connection dropping, clearing, leaving the world - is a method here.
 *
 * <p><b>A discarded reply must never attach to a new turn.</b> Its {@code reply.*} messages may still
 * arrive after the log was cleared or replaced, and the discard list is what keeps them out.
 */
public final class Conversation {

    /** Callbacks for the screen. */
    public interface Listener {

        /** Default no-op, so a screen only overrides what it needs. */
        default void onReplyFinished(String messageId, String text) {}

        /** A pending question opened. */
        default void onQuestion(Question question) {}
    }

    /**
     * One past turn handed in to seed a new conversation (see {@link Conversation#replaceWith}). An
     * assistant turn carries its {@code marker} when it did not finish cleanly.
     */
    public record Turn(boolean player, String text, @Nullable String messageId,
            @Nullable ReplyProgress progress, @Nullable Tr marker) {

        public Turn(boolean player, String text, @Nullable String messageId) {
            this(player, text, messageId, null, null);
        }

        public Turn(boolean player, String text, @Nullable String messageId, @Nullable ReplyProgress progress) {
            this(player, text, messageId, progress, null);
        }
    }

    private final List<ChatEntry> entries = new ArrayList<>();
    /** The one turn awaiting an answer; its reply may still be streaming. */
    private @Nullable String pendingMessageId;
    /**
     * Turns dropped by {@link #clear()} or {@link #replaceWith} while still in flight. Any {@code reply.*}
     * carrying their id is ignored until the turn closes.
     */
    private final Set<String> discarded = new HashSet<>();
    /** Bumped on every mutation so the screen knows to rebuild. */
    private int version;
    /**
     * The turn whose stop has been asked. While set, its end is marked stopped unless reported as
     * completed. Cleared by the turn's end, a lost connection, or leaving the world.
     */
    private @Nullable String stopRequested;

    /**
     * Starts as a no-op listener, so callbacks never need a null check.
     */
    private Listener listener = new Listener() {};

    /** Time source for stamping when an entry appeared - {@link System#currentTimeMillis} live, pinned by tests. */
    private LongSupplier clock = System::currentTimeMillis;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setClock(LongSupplier clock) {
        this.clock = clock;
    }

    /** Why a turn ended by force: the player's stop, or the connection dropping. */
    public static final Tr MARKER_STOPPED = Tr.of("architect.chat.stopped");
    public static final Tr MARKER_INTERRUPTED = Tr.of("architect.chat.interrupted");

    /** How long after the line appeared its Enter-safe action still fires on Enter. */
    public static final long ENTER_ACTION_MS = 30_000L;

    /** Whether Show now is offered on progress lines. */
    private boolean showNowOffered;

    /** Whether Show now is offered on progress lines. */
    public void setShowNowOffered(boolean offered) {
        this.showNowOffered = offered;
    }

    public List<ChatEntry> entries() {
        return Collections.unmodifiableList(entries);
    }

    /** Increments on every change to the entries. */
    public int version() {
        return version;
    }

    /** Whether a turn is waiting for its reply. */
    public boolean isBusy() {
        return pendingMessageId != null;
    }

    public @Nullable String pendingMessageId() {
        return pendingMessageId;
    }

    /** Whether the turn in flight has put no text on screen yet. */
    public boolean isWaitingForFirstDelta() {
        // A cleared turn keeps pendingMessageId until it ends, but nothing of it will be drawn, so
        // it does not count as waiting.
        if (pendingMessageId == null || discarded.contains(pendingMessageId)) {
            return false;
        }
        ChatEntry e = find(pendingMessageId);
        // No reply line yet counts as waiting. A split reply is judged by its newest part, which
        // is what find returns.
        return e == null || e.text().isEmpty();
    }

    public void addPlayerMessage(String messageId, String text) {
        add(new ChatEntry(ChatEntry.Role.PLAYER, messageId, text, false));
        // Claims the pending slot unconditionally, replacing any id already there.
        pendingMessageId = messageId;
    }

    public void addSystem(Tr text) {
        add(new ChatEntry(ChatEntry.Role.SYSTEM, text));
    }

    /** A slash command the player typed, kept in the log as typed. */
    public void addCommand(String command) {
        add(new ChatEntry(ChatEntry.Role.COMMAND, null, command, false));
    }

    /** A notice that carries its own answers, drawn under the line as chips. */
    public void addSystem(Tr text, List<ChatEntry.Action> actions) {
        ChatEntry e = new ChatEntry(ChatEntry.Role.SYSTEM, text);
        e.setActions(actions);
        add(e);
    }

    /**
     * Show a notice that may replace an earlier one in place. If {@code replacing} is still in the log it
     * is swapped at its position; if it is gone, or was {@code null}, the notice is appended. Returns the
     * entry now on screen, so the caller keeps tracking it.
     */
    public ChatEntry showSystem(@Nullable ChatEntry replacing, Tr text, ChatEntry.Tone tone, List<ChatEntry.Action> actions) {
        ChatEntry e = new ChatEntry(ChatEntry.Role.SYSTEM, text, tone);
        e.setActions(actions);
        int at = replacing == null ? -1 : indexOf(replacing);
        if (at < 0) {
            add(e);
            return e;
        }
        // Stamped like add(), so the replacement gets a fresh Enter window and can be the Enter
        // action if it is the last line.
        e.addedAt = clock.getAsLong();
        entries.set(at, e);
        // Version is bumped before stamping, so addedVersion equals the current version;
        // enterAction compares for equality.
        version++;
        e.addedVersion = version;
        return e;
    }

    /** The position of this exact line, or -1 if it is no longer in the log. */
    private int indexOf(ChatEntry e) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i) == e) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Offer chips on the streamed reply {@code messageId}. False when the reply is unknown or was
     * discarded.
     */
    public boolean attachActions(String messageId, List<ChatEntry.Action> actions) {
        ChatEntry e = find(messageId);
        if (e == null || discarded.contains(messageId)) {
            return false;
        }
        e.setActions(actions);
        // addedVersion is not restamped, and this bump puts version past it. Chips attached to a
        // reply therefore never become the Enter action.
        version++;
        return true;
    }

    /** Stand down every line still carrying chips. */
    public void retireActions() {
        boolean changed = false;
        for (ChatEntry e : entries) {
            if (e.actionsLive()) {
                e.retireActions();
                changed = true;
            }
        }
        // Only a real change bumps version. An idle call therefore neither rebuilds the screen nor
        // closes the Enter window.
        if (changed) {
            version++;
        }
    }

    /** Stand down one line's chips. */
    public void retireActions(ChatEntry e) {
        if (e.actionsLive()) {
            e.retireActions();
            version++;
        }
    }

    /** Every action of every line whose chips are still offered, in reading order. */
    public List<ChatEntry.Action> liveActions() {
        List<ChatEntry.Action> out = new ArrayList<>();
        for (ChatEntry e : entries) {
            if (e.actionsLive()) {
                out.addAll(e.actions());
            }
        }
        return out;
    }

    /**
     * The one action Enter may run, or null when there is none. Only the newest line's Enter-safe action,
     * and only while nothing has changed since it was added ({@code addedVersion} matches) and within
     * {@link #ENTER_ACTION_MS} of it appearing.
     */
    public ChatEntry.@Nullable Action enterAction() {
        if (entries.isEmpty()) {
            return null;
        }
        ChatEntry last = entries.get(entries.size() - 1);
        // Any later mutation closes the window for good, since version only grows. If the entry
        // was added at version 7, one delta makes it 8 and this returns null. For time: added at
        // 1000 ms, at 31000 the gap is exactly 30000 and it still fires; at 31001 it does not.
        if (!last.actionsLive() || last.addedVersion != version
                || clock.getAsLong() - last.addedAt > ENTER_ACTION_MS) {
            return null;
        }
        return last.actions().stream().filter(ChatEntry.Action::enterRuns).findFirst().orElse(null);
    }

    public void addError(Tr text) {
        add(new ChatEntry(ChatEntry.Role.ERROR, text));
    }

    /** An error that carries its way out as a button. */
    public ChatEntry addError(Tr text, List<ChatEntry.Action> actions) {
        ChatEntry e = new ChatEntry(ChatEntry.Role.ERROR, text);
        e.setActions(actions);
        add(e);
        return e;
    }

    /**
     * Withdraw a refused turn: the player's line and, if given, {@code errorLine}. A null
     * {@code errorLine} still withdraws the player's line.
     */
    public void removeRefused(String playerMessageId, @Nullable ChatEntry errorLine) {
        // The error line is matched by identity. A null errorLine matches nothing, since entries
        // never holds null. pendingMessageId is left as it is.
        boolean changed = entries.removeIf(e -> e == errorLine
                || (e.role() == ChatEntry.Role.PLAYER && playerMessageId.equals(e.messageId())));
        if (changed) {
            version++;
        }
    }

    /** An agent question opens: draw it as an interrupt and tell the listener. */
    public void addQuestion(Question q) {
        add(new ChatEntry(q));
        // The entry is added before the listener runs, so the callback already sees the question
        // in entries().
        listener.onQuestion(q);
    }

    /** A question was answered or withdrawn in place: the entry is unchanged, but the screen must redraw. */
    public void questionChanged() {
        version++;
    }

    public void onReplyStart(String messageId) {
        // Repeated starts, and starts of a discarded turn, are dropped. find matches only
        // ASSISTANT lines, so the player's line with the same id does not block this.
        if (discarded.contains(messageId) || find(messageId) != null) {
            return;
        }
        // Only claims the pending slot when no turn is waiting.
        if (pendingMessageId == null) {
            pendingMessageId = messageId;
        }
        ChatEntry e = new ChatEntry(ChatEntry.Role.ASSISTANT, messageId, "", true);
        // The progress list measures from here, and so do parts split off later.
        e.startedAt = clock.getAsLong();
        add(e);
    }

    /**
     * A reply id that restarts after its earlier line finished: it becomes its own turn rather than
     * appending to the finished line.
     */
    public void onReplyTakenOver(String messageId) {
        ChatEntry old = find(messageId);
        // Only when nothing is pending and the earlier line has finished streaming.
        if (pendingMessageId == null && old != null && !old.streaming() && !discarded.contains(messageId)) {
            // Drop the earlier line outright; the restarted reply takes its place.
            entries.removeIf(e -> e.role() == ChatEntry.Role.ASSISTANT && messageId.equals(e.messageId()));
            version++;
        }
        // If the checks above failed and the old line remains, this returns early and later deltas
        // keep going to that line.
        onReplyStart(messageId);
    }

    public void onReplyDelta(String messageId, String text) {
        if (discarded.contains(messageId)) {
            return;
        }
        ChatEntry e = find(messageId);
        if (e == null) {
            // A delta that arrives before its start opens the line itself. The discarded check
            // above means onReplyStart cannot skip it here.
            onReplyStart(messageId);
            e = find(messageId);
        } else if (questionAfter(e)) {
            // Text after a question belongs below it (see splitAfterQuestion)
            e = splitAfterQuestion(e);
        }
        e.append(text);
        version++;
    }

    /**
     * A question was asked mid-reply: finish the line above it and continue the reply on a fresh line
     * below the question. The returned entry is where the reply continues.
     */
    private ChatEntry splitAfterQuestion(ChatEntry e) {
        boolean streaming = e.streaming();
        e.finish();
        ChatEntry next = new ChatEntry(ChatEntry.Role.ASSISTANT, e.messageId(), "", streaming);
        next.startedAt = e.startedAt;
        // The activity list moves to the continuing line.
        next.setProgress(e.progress());
        e.setProgress(null);
        // Appended directly, not through add(), so addedAt and addedVersion stay 0; the caller
        // bumps version. The part keeps the same id, so find now returns it.
        entries.add(next);
        return next;
    }

    /**
     * The agent began a step or finished one. Lines are matched to the entry by id - a step landing
     * before its reply starts opens one.
     */
    public void onProgress(String messageId, String stepId, Tr text, String state, @Nullable Tr reason) {
        // A state that does not parse drops the whole update.
        ReplyProgress.State st = ReplyProgress.State.parse(state);
        if (st == null || discarded.contains(messageId)) {
            return;
        }
        ChatEntry e = find(messageId);
        if (e == null) {
            onReplyStart(messageId);
            e = find(messageId);
            if (e == null) {
                return;
            }
        } else if (questionAfter(e) && e.streaming()) {
            // A step after a question belongs below it, like text does
            e = splitAfterQuestion(e);
        }
        ReplyProgress p = e.progress();
        if (p == null) {
            p = new ReplyProgress(e.startedAt);
            e.setProgress(p);
        }
        // The offer follows the current setting on every update
        p.offerShowNow(showNowOffered);
        // A reason is kept only for a failed step; any other state stores null.
        p.update(new ReplyProgress.Line(stepId, text, st, st == ReplyProgress.State.FAILED ? reason : null));
        version++;
    }

    /** Whether this line offers "Show now". */
    public boolean showNowAvailable(String messageId) {
        ChatEntry e = find(messageId);
        return e != null && e.progress() != null && e.progress().showNowAvailable();
    }

    /** Show now was sent for this line; it must stop offering it. */
    public void markShowNowSent(String messageId) {
        ChatEntry e = find(messageId);
        if (e != null && e.progress() != null) {
            e.progress().markShowNowSent();
            version++;
        }
    }

    /** A click opened or folded a turn's trace; returns whether there was anything to fold. */
    public boolean toggleProgress(String messageId) {
        ChatEntry e = find(messageId);
        ReplyProgress p = e == null ? null : e.progress();
        if (p != null && p.toggle()) {
            version++;
            return true;
        }
        return false;
    }

    private void finishProgress(@Nullable ChatEntry e) {
        if (e != null && e.progress() != null) {
            e.progress().finish(clock.getAsLong());
        }
    }

    /** Whether a question sits anywhere after this entry. */
    private boolean questionAfter(ChatEntry e) {
        // Scans back from the end and stops at e. If e is no longer in the log, the whole log is
        // scanned.
        for (int i = entries.size() - 1; i >= 0 && entries.get(i) != e; i--) {
            if (entries.get(i).role() == ChatEntry.Role.QUESTION) {
                return true;
            }
        }
        return false;
    }

    /** The player pressed stop on the pending turn (see {@link #stopRequested}). */
    public void markStopRequested(String messageId) {
        // A stop for any turn other than the pending one is ignored.
        if (messageId.equals(pendingMessageId)) {
            stopRequested = messageId;
        }
    }

    /**
     * The reply ended. Only a reply that left text is worth a callback.
     */
    public void onReplyEnd(String messageId) {
        onReplyEnd(messageId, false);
    }

    /**
     * The reply closed. If the player asked to stop this turn and {@code completed} is false, the line is
     * marked stopped; otherwise it is simply finished.
     */
    public void onReplyEnd(String messageId, boolean completed) {
        ChatEntry e = find(messageId);
        boolean stopped = messageId.equals(stopRequested) && !completed;
        // Computed before the line is finished and before the id leaves discarded. finish() clears
        // streaming, so a later check would never notify.
        boolean notify = e != null && !stopped && !discarded.contains(messageId)
                && e.streaming() && !e.text().isBlank();
        if (stopped && e == null && !discarded.contains(messageId)) {
            // Nothing was shown (the player stopped before the first words arrived): open the turn so
            // the stop marker has somewhere to land
            onReplyStart(messageId);
            e = find(messageId);
        }
        if (e != null) {
            // A stopped line that has already stopped streaming is finished without a marker.
            if (stopped && e.streaming()) {
                e.finishWithMarker(MARKER_STOPPED);
            } else {
                e.finish();
            }
            finishProgress(e);
        }
        if (messageId.equals(stopRequested)) {
            stopRequested = null;
        }
        // The turn is closed, so its id no longer needs filtering.
        discarded.remove(messageId);

        if (messageId.equals(pendingMessageId)) {
            pendingMessageId = null;
        }
        version++;
        if (notify) {
            listener.onReplyFinished(messageId, e.text());
        }
    }

    public void onReplyRetracted(String messageId, Tr notice) {
        // The notice goes on the LAST line for this reply, which may have been split around a question
        // (splitAfterQuestion).
        ChatEntry last = find(messageId);
        if (last == null) {
            return;
        }
        // The earlier split parts are emptied without a notice of their own.
        for (ChatEntry e : entries) {
            if (e.role() == ChatEntry.Role.ASSISTANT && messageId.equals(e.messageId()) && e != last) {
                e.retract(null);
            }
        }
        last.retract(notice);
        version++;
    }

    /**
     * A reply that was not accepted: its line stops streaming and the turn is no longer pending.
     */
    public void onRejected(String messageId) {
        ChatEntry e = find(messageId);
        if (e != null) {
            e.finish();
        }
        discarded.remove(messageId);
        if (messageId.equals(pendingMessageId)) {
            pendingMessageId = null;
        }
        version++;
    }

    /**
     * The connection to the agent was lost: the turn in flight ends marked interrupted.
     * No-op when nothing is in flight.
     */
    public void onConnectionLost() {
        if (pendingMessageId == null) {
            return;
        }
        ChatEntry e = find(pendingMessageId);
        if (e != null && e.streaming()) {
            e.finishWithMarker(MARKER_INTERRUPTED);
        }
        // The turn ends early: its trace is finished now.
        finishProgress(e);
        // The pending id leaves discarded now, as onReplyEnd would do.
        discarded.remove(pendingMessageId);
        pendingMessageId = null;
        stopRequested = null;
        version++;
    }

    /** Drop every line and forget the turn in flight. */
    public void leaveWorld() {
        // Unlike clear(), the in-flight id is not added to discarded, and ids already there stay.
        entries.clear();
        pendingMessageId = null;
        stopRequested = null;
        version++;
    }

    /**
     * Wipe the log: every line goes, and the turn in flight is discarded so anything it still sends is
     * ignored.
     */
    public void clear() {
        entries.clear();
        // pendingMessageId is kept, so isBusy() stays true until the turn ends, is rejected or the
        // connection drops.
        if (pendingMessageId != null) {
            discarded.add(pendingMessageId);
        }
        version++;
    }

    /**
     * Seed the pane with a finished conversation, discarding any turn that is still in flight.
     *
     * <p>{@code keepNotices} keeps the existing errors, system notices and slash commands ahead of the
     * seeded turns; those added after version {@code keptSince} are kept either way.
     */
    public void replaceWith(List<Turn> turns, boolean keepNotices, int keptSince) {
        List<ChatEntry> kept = new ArrayList<>();
        for (ChatEntry e : entries) {
            // Questions, player lines and replies are dropped; only notices, errors and
            // commands can be kept.
            if ((keepNotices || e.addedVersion > keptSince) && (e.role() == ChatEntry.Role.SYSTEM
                    || e.role() == ChatEntry.Role.ERROR || e.role() == ChatEntry.Role.COMMAND)) {
                kept.add(e);
            }
        }
        entries.clear();
        entries.addAll(kept);
        for (Turn t : turns) {
            // Seeded lines never stream, and only assistant turns carry progress and a marker.
            ChatEntry e = new ChatEntry(t.player() ? ChatEntry.Role.PLAYER : ChatEntry.Role.ASSISTANT,
                    t.messageId(), t.text(), false);
            if (!t.player()) {
                e.setProgress(t.progress());
                if (t.marker() != null) {
                    e.retract(t.marker());
                }
            }
            entries.add(e);
        }
        // As in clear(): the pane stays busy, but nothing the discarded turn sends is drawn.
        if (pendingMessageId != null) {
            discarded.add(pendingMessageId);
        }
        version++;
    }

    private void add(ChatEntry e) {
        e.addedAt = clock.getAsLong();
        entries.add(e);
        // Bump first, then stamp, so addedVersion equals version right after the add.
        version++;
        e.addedVersion = version;
    }

    private @Nullable ChatEntry find(String messageId) {
        // Searches from the end, so a reply split around a question resolves to its newest part.
        // Only ASSISTANT lines match.
        for (int i = entries.size() - 1; i >= 0; i--) {
            ChatEntry e = entries.get(i);
            if (e.role() == ChatEntry.Role.ASSISTANT && messageId.equals(e.messageId())) {
                return e;
            }
        }
        return null;
    }
}
