package dk.solmevia.chat;

import dk.solmevia.ask.Question;
import dk.solmevia.i18n.Tr;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One line of the conversation. Mutable only through {@link Conversation}, which is the single place
 * an entry transitions (a reply keeps streaming, then finishes). Everything the screen draws comes from
 * here.
 */
public final class ChatEntry {

    public enum Role { PLAYER, ASSISTANT, SYSTEM, ERROR, QUESTION, COMMAND }

    /**
     * How a notice line presents itself in the log. A line whose outcome is not known yet is recorded as
     * {@link #MUTED} first and settled to {@link #DONE}/{@link #FAILED} by replacing its entry (see
     * {@link Conversation#showSystem}).
     */
    public enum Tone { MUTED, DONE, FAILED }

    /**
     * A button drawn under a line: {@code label} runs {@code run} when its chip is chosen. {@code enterRuns}
     * marks the choice Enter may fire (see {@link Conversation#enterAction()}).
     */
    public record Action(Tr label, Runnable run, boolean enterRuns) {
        public Action(Tr label, Runnable run) {
            this(label, run, false);
        }
    }

    private final Role role;
    private final @Nullable String messageId;
    private final StringBuilder text;
    private final @Nullable Tr message;
    private final @Nullable Question question;
    private final Tone tone;
    /**
     * Only ever goes from true to false. A restarted reply gets a new entry instead.
     */
    private boolean streaming;
    /** Set when the reply ended abnormally, to be drawn after the text. */
    private @Nullable Tr marker;
    /**
     * What the agent is doing while a turn is in flight, shown as lines under this entry.
     * {@link Conversation} builds it from progress messages.
     */
    private @Nullable ReplyProgress progress;
    /** When the reply started, handed to its progress list. */
    long startedAt;
    /**
     * Chips drawn under this line. Live while {@link #actionsLive}: once chosen or retired they are no
     * longer offered. The entry stays.
     */
    private List<Action> actions = List.of();
    private boolean actionsLive;
    /** When this entry was added ({@link Conversation#setClock}); the actions' Enter window reads it. */
    long addedAt;
    /** The conversation {@link Conversation#version()} right after this entry was added or replaced. */
    int addedVersion;

    /**
     * A text line (player, command or streamed reply). Tone is always MUTED and message null, so
     * text() reads the builder.
     */
    ChatEntry(Role role, @Nullable String messageId, String text, boolean streaming) {
        this.role = role;
        this.messageId = messageId;
        this.text = new StringBuilder(text);
        this.message = null;
        this.question = null;
        this.tone = Tone.MUTED;
        this.streaming = streaming;
    }

    /** A system/error line whose text is held as a {@link Tr}, resolved when it is drawn. */
    ChatEntry(Role role, Tr message) {
        this(role, message, Tone.MUTED);
    }

    /**
     * message is non-null here, so text() shows the resolved Tr and anything passed to append()
     * never shows.
     */
    ChatEntry(Role role, Tr message, Tone tone) {
        this.role = role;
        this.messageId = null;
        this.text = new StringBuilder();
        this.message = message;
        this.question = null;
        this.tone = tone;
        this.streaming = false;
    }

    /** A pending agent question: not a message, but an unanswered interrupt drawn until resolved. */
    ChatEntry(Question question) {
        this.role = Role.QUESTION;
        this.messageId = null;
        this.text = new StringBuilder();
        this.message = null;
        this.question = question;
        this.tone = Tone.MUTED;
        this.streaming = false;
    }

    public Role role() {
        return role;
    }

    public @Nullable String messageId() {
        return messageId;
    }

    public String text() {
        // The source is the question first, then the Tr, then the builder. Each constructor fills
        // exactly one of the three.
        if (question != null) {
            return question.text();
        }
        return message != null ? message.resolve() : text.toString();
    }

    /** The pending question this entry holds, or null for any other kind of line. */
    public @Nullable Question question() {
        return question;
    }

    /** The translated text of a system/error line; null for a player line or a streamed reply. */
    public @Nullable Tr message() {
        return message;
    }

    public Tone tone() {
        return tone;
    }

    public boolean streaming() {
        return streaming;
    }

    public @Nullable Tr marker() {
        return marker;
    }

    /** The activity list under this entry, or null if none was sent. */
    public @Nullable ReplyProgress progress() {
        return progress;
    }

    void setProgress(@Nullable ReplyProgress progress) {
        this.progress = progress;
    }

    /** The chips under this line, or none to draw; {@link #actionsLive} says whether they are still offered. */
    public List<Action> actions() {
        return actions;
    }

    /** Whether {@link #actions()} are still offered - not yet chosen or retired. */
    public boolean actionsLive() {
        return actionsLive;
    }

    void setActions(List<Action> actions) {
        // Held as an unmodifiable copy. List.copyOf throws on a null element.
        this.actions = List.copyOf(actions);
        // An empty list is never live, so it yields no Enter action and adds nothing to
        // liveActions().
        this.actionsLive = !actions.isEmpty();
    }

    void retireActions() {
        // The list itself is kept; only actionsLive() turns false.
        actionsLive = false;
    }

    void append(String s) {
        text.append(s);
    }

    void finish() {
        streaming = false;
    }

    /** Undo the streamed text and show the notice in its place - see {@link Conversation#onReplyRetracted}. */
    void retract(@Nullable Tr notice) {
        // Streaming is left as it was. Ending the line is a separate step (finish or
        // finishWithMarker).
        text.setLength(0);
        marker = notice;
    }

    /** Close the entry as ended early: set the marker and stop streaming. */
    void finishWithMarker(Tr marker) {
        // Overwrites any marker set earlier by retract.
        this.marker = marker;
        this.streaming = false;
    }
}
