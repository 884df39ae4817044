package dk.solmevia.ask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.chat.Conversation;
import dk.solmevia.tools.ToolRegistry;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * Lets the model ask the player instead of guessing ({@code ask_player}): a
 * question with two to four options, a highlighted choice, a confirm key and a
 * free-text answer. The tool call stays open until the player answers — the
 * choice goes back as the tool result, so the model continues from a real answer.
 *
 * <p>Only one question can be open per conversation; asking a new one cancels
 * the old one. The conversation owns the active question; this class owns the
 * interaction — keys, the open tool call — and holds a direct reference for
 * the pending check.
 */
public final class AskPlayer {
    public static final String TOOL = "ask_player";

    private final Conversation conversation;

    /** The open question. */
    private @Nullable Question pending;

    /** The tool call parked until the player answers. */
    private @Nullable CompletableFuture<JsonElement> answer;

    public AskPlayer(Conversation conversation) {
        this.conversation = conversation;
    }

    /** Registers the tool. */
    public void register(ToolRegistry tools) {
        tools.registerAsync(TOOL, this::ask);
    }

    // ------------------------------------------------------------------
    // The open tool call
    // ------------------------------------------------------------------

    /** Tool entry point: parse the call and park it until the player answers. */
    public CompletableFuture<JsonElement> ask(JsonObject args) {
        return ask(Question.fromArgs(args));
    }

    /** Makes the question pending; completes when the player answers. */
    public CompletableFuture<JsonElement> ask(Question q) {
        // The previous tool call is completed with its cancelled result, so it is never left open
        // when a new question replaces it.
        cancel(); // Only one question can be open at a time.
        var f = new CompletableFuture<JsonElement>();
        pending = q;
        answer = f;
        // Both fields are set before the conversation hears of the question, so the question is
        // already pending by then.
        conversation.addQuestion(q);
        return f;
    }

    /** The open question, or {@code null}. */
    public @Nullable Question pending() {
        return pending;
    }

    // ------------------------------------------------------------------
    // Player actions — each one resolves a click or a key
    // ------------------------------------------------------------------

    /**
     * Picks an option: the change field or the don't-ask toggle of a preset
     * question, a toggle on a multi-select page, or a plain answer otherwise.
     */
    public boolean choose(Question q, int index) {
        // Identity, not equality: a click on a replaced or already resolved card matches no
        // pending question and is ignored. The index is checked against the options of the page
        // now shown.
        if (q != pending || index < 0 || index >= q.options().size()) return false;
        var field = q.field();
        // On a preset question the second and third options change only the card's state and the
        // tool call stays open. The change itself is sent later by answerChange.
        if (field != null && index == Question.PRESET_CHANGE) {
            field.focus();
            conversation.questionChanged();
            return true;
        }
        if (field != null && index == Question.PRESET_DONT_ASK) {
            q.toggleDontAsk();
            conversation.questionChanged();
            return true;
        }
        // pick returns null while quiz pages remain or after a multi-select toggle; step then only
        // redraws.
        step(q.pick(index));
        return true;
    }

    public boolean choose(int index) {
        Question q = pending;
        return q != null && choose(q, index);
    }

    /** Confirms the current selection; only a multi-select can advance. */
    public boolean confirm() {
        Question q = pending;
        if (q == null || !q.canConfirm()) return false;
        step(q.confirm());
        return true;
    }

    /** Jumps between answered quiz pages and the first open one. */
    public boolean goTo(int page) {
        Question q = pending;
        if (q == null || !q.goTo(page)) return false;
        conversation.questionChanged();
        return true;
    }

    /** Toggles the don't-ask-again flag on a plan-approval question. */
    public boolean toggleDontAsk() {
        Question q = pending;
        if (q == null || q.field() == null) return false;
        q.toggleDontAsk();
        conversation.questionChanged();
        return true;
    }

    /** Answers with the custom text instead of a numbered option. */
    public boolean answerOther(String text) {
        Question q = pending;
        // Free text keeps its newlines. An answer that is blank after cleaning is refused.
        String t = Question.clean(text, Question.MAX_OTHER_CHARS);
        if (q == null || !q.allowOther() || t.isEmpty()) return false;
        step(q.answerOther(t));
        return true;
    }

    /** Submits the open change field of a plan-approval question. */
    public boolean answerChange() {
        Question q = pending;
        var field = q == null ? null : q.field();
        if (field == null) return false;

        // Whitespace, newlines included, collapses to single spaces before cleaning, so the change
        // text is one line.
        String t = Question.clean(field.text().replaceAll("\\s+", " "), Question.MAX_OTHER_CHARS);
        if (t.isEmpty()) return false;

        field.blur();
        // answerChange always returns a result, so this completes directly instead of going
        // through step.
        complete(q.answerChange(t));
        return true;
    }

    /** Resolves one answer: completes the question or waits for the next page. */
    private void step(@Nullable JsonObject result) {
        if (result != null) {
            complete(result);
        } else {
            conversation.questionChanged();
        }
    }

    /** Cancels the pending question. Returns whether there was one. */
    public boolean cancel() {
        Question q = pending;
        if (q == null) return false;
        complete(q.cancel());
        return true;
    }

    /** Drops the question without completing its tool call. */
    public void abandon() {
        // The question's own state stays PENDING; only this class's references are dropped.
        if (pending == null) return;
        pending = null;
        answer = null;
        conversation.questionChanged();
    }

    private void complete(JsonObject result) {
        var f = answer;
        pending = null;
        answer = null;
        conversation.questionChanged();
        // The fields are cleared before the future completes. Dependents can run on this thread
        // during complete, and a new ask made from them must not be wiped by this cleanup.
        if (f != null) f.complete(result);
    }
}
