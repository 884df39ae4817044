package dk.solmevia.ask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/**
 * The model's ask of the player: a question with two to four options, either
 * plain choices or the preset confirmations of a plan approval.
 *
 * <p>Most asks are single-select. A {@linkplain Page quiz} carries up to three
 * such pages, answered all at once. A page may also be {@code multi} (toggle
 * several options, then confirm). Answers are positional indexes into each
 * page's option list, never option texts.
 *
 * <p>Pure data and state; the interaction — keys, the open tool call —
 * lives in {@link dk.solmevia.ask.AskPlayer}.
 */
public final class Question {
    /**
     * Option and page counts outside these bounds are refused by the parser, not trimmed.
     */
    public static final int MIN_OPTIONS = 2;
    public static final int MAX_OPTIONS = 4;
    public static final int MAX_PAGES = 3;

    /** Cap on a quiz page's header. */
    static final int MAX_HEADER_CHARS = 12;

    /** Preset: approve the plan — the first preset option. */
    public static final int PRESET_YES = 0;

    /** Preset: the player wants to change the plan — the second preset option. */
    public static final int PRESET_CHANGE = 1;

    /** Preset: toggles don't-ask-again — the third preset option. */
    public static final int PRESET_DONT_ASK = 2;

    /** The presets — the only values a question's {@code preset} may carry. */
    static final Set<String> PRESETS = Set.of("plan_build", "plan_schematic");

    /**
     * Lengths count code points, as clean does.
     */
    static final int MAX_QUESTION_CHARS = 300;
    static final int MAX_LABEL_CHARS = 80;
    static final int MAX_DESCRIPTION_CHARS = 200;
    public static final int MAX_OTHER_CHARS = 500;

    /** The summary of the details. */
    static final int MAX_SUMMARY_CHARS = 300;

    /** The items of the details. */
    static final int MAX_ITEMS = 8;

    /** One details item. */
    static final int MAX_ITEM_CHARS = 80;

    /** The notes of the details. */
    static final int MAX_NOTES = 3;

    /** One note. */
    static final int MAX_NOTE_CHARS = 120;

    /** Where the question is. */
    public enum State {
        PENDING,

        /**
         * Answered by picking; a single question's {@link #choice()} is the
         * index, a quiz's {@link #answers()} hold every page.
         */
        CHOSEN,

        /** Answered with free text; {@link #otherText()} is the text. */
        OTHER,

        CANCELLED
    }

    /** A selectable answer, optionally with a short explanation. */
    public record Option(String label, @Nullable String description) {
    }

    /**
     * One page of a quiz. A single-select answers with {@code choice};
     * {@code multi} lets the player toggle several options and confirm.
     */
    public record Page(String header, String text, List<Option> options, boolean multi, boolean allowOther) {
        public Page {
            // List.copyOf gives an unmodifiable list and rejects null elements.
            options = List.copyOf(options);
        }
    }

    /**
     * What one page was answered with: a positional {@code choice}, several
     * positional {@code choices}, or the free-text answer.
     */
    public record Answer(int choice, List<Integer> choices, @Nullable String otherText) {
        public Answer {
            choices = List.copyOf(choices);
        }

        /**
         * A choice of -1 marks an answer that carries no single choice.
         */
        static Answer of(int choice) {
            return new Answer(choice, List.of(), null);
        }

        static Answer many(Set<Integer> choices) {
            // List.copyOf keeps the TreeSet's ascending order: toggling 3 and then 1 stores [1,
            // 3].
            return new Answer(-1, List.copyOf(choices), null);
        }

        static Answer other(String text) {
            return new Answer(-1, List.of(), text);
        }
    }

    /**
     * The plan a plan-approval question asks the player to approve. Every part
     * is optional; an empty one is dropped.
     */
    public record Details(@Nullable String summary, @Nullable String scope, List<String> items, List<String> notes) {
        public Details {
            items = List.copyOf(items);
            notes = List.copyOf(notes);
        }

        boolean isEmpty() {
            // This holds because the parser turns blank parts into null and leaves blank entries
            // out of the lists.
            return summary == null && scope == null && items.isEmpty() && notes.isEmpty();
        }
    }

    /** The quiz pages; empty = a plain single question. */
    private final List<Page> pages;

    /** Each page's answer, once answered. */
    private final @Nullable Answer[] answers;

    /** The option positions toggled on each page. */
    private final List<TreeSet<Integer>> toggled = new ArrayList<>();

    /**
     * The page shown — a quiz answers its pages in any order, so this is not
     * derivable from the answers. Always 0 for a single question.
     */
    private int page;

    /** The toggles moved since the page was last visited. */
    private boolean dirty;

    private final String text;
    private final List<Option> options;
    private final boolean allowOther;
    private final @Nullable Details details;

    /**
     * The preset of a plan-approval question ({@code plan_build} or
     * {@code plan_schematic}), or {@code null} for an ordinary one. The text
     * and options are then derived from the translation at read time, so the
     * card reflects the language active when it is shown.
     */
    private final @Nullable String preset;

    /** The editable change field of a plan-approval question, or {@code null}. */
    private final @Nullable InlineField field;

    /** The don't-ask-again toggle of a plan-approval question. */
    private boolean dontAskAgain;

    /**
     * choice and otherText are set only for a single question; a quiz keeps its answers per page.
     */
    private State state = State.PENDING;
    private int choice = -1;
    private @Nullable String otherText;

    Question(String text, List<Option> options, boolean allowOther) {
        this(text, options, allowOther, null);
    }

    Question(String text, List<Option> options, boolean allowOther, @Nullable Details details) {
        this(text, options, allowOther, details, null);
    }

    private Question(
        String text,
        List<Option> options,
        boolean allowOther,
        @Nullable Details details,
        @Nullable String preset
    ) {
        this(text, options, allowOther, details, preset, List.of());
    }

    private Question(
        String text,
        List<Option> options,
        boolean allowOther,
        @Nullable Details details,
        @Nullable String preset,
        List<Page> pages
    ) {
        this.text = text;
        this.options = List.copyOf(options);
        this.allowOther = allowOther;
        this.details = details;
        this.preset = preset;
        this.pages = List.copyOf(pages);
        // A single question gets a zero-length array, so it has no unanswered page and
        // lastOpenPage is true.
        this.answers = new Answer[this.pages.size()];
        // There is one toggle set per page, but only multi-select pages use theirs.
        for (int i = 0; i < this.pages.size(); i++) toggled.add(new TreeSet<>());

        // Only preset plan-approval questions get the change field.
        this.field = preset == null ? null : new InlineField();
    }

    public static Question of(String text, List<Option> options, boolean allowOther) {
        // Only the option count is checked here; the text and labels are kept as given.
        if (options.size() < MIN_OPTIONS || options.size() > MAX_OPTIONS) {
            throw new IllegalArgumentException(MIN_OPTIONS + " to " + MAX_OPTIONS + " options");
        }
        return new Question(text, options, allowOther);
    }

    /**
     * Parses the {@code ask_player} arguments; a bad or missing field is
     * reported back to the model as a tool error.
     *
     * @throws IllegalArgumentException when the arguments do not describe a question
     */
    public static Question fromArgs(JsonObject args) {
        JsonElement qs = args.get("questions");
        // A present, non-null questions field selects the quiz form, and the top-level question
        // and options are then not read.
        if (qs == null || qs.isJsonNull()) {
            return fromFlat(args);
        }
        return fromPages(qs);
    }

    /**
     * A single question; {@link #fromPages} handles a quiz.
     *
     * @param args the call's argument object
     * @return the parsed question
     */
    private static Question fromFlat(JsonObject args) {
        // The question and options are required and validated even when a known preset later
        // replaces them, because an unknown preset falls back to them.
        String q = string(args.get("question"), "question");
        if (q.isBlank()) throw new IllegalArgumentException("question must not be empty");
        List<Option> options = options(args.get("options"));
        boolean allowOther = flag(args.get("allow_other"), "allow_other", true);
        Details details = details(args.get("details"));
        String preset = preset(args.get("preset"));
        // The stored text and options are the translation at parse time; text() and options() read
        // the translation again on every call.
        if (preset != null) {
            return new Question(presetText(preset), presetOptions(preset), allowOther, details, preset);
        }
        // The question text is cleaned but keeps its newlines, while quiz headers and details are
        // forced to one line.
        return new Question(clean(q, MAX_QUESTION_CHARS), options, allowOther, details);
    }

    /**
     * Quiz: several questions answered all at once and shown as paged cards.
     */
    private static Question fromPages(JsonElement qs) {
        if (!qs.isJsonArray()) {
            throw new IllegalArgumentException("questions must be an array of {header, question, options, multi?}");
        }
        JsonArray arr = qs.getAsJsonArray();
        // A single entry is allowed and still builds a one-page quiz.
        if (arr.isEmpty() || arr.size() > MAX_PAGES) {
            throw new IllegalArgumentException("questions must have 1 to " + MAX_PAGES + " entries (got " + arr.size() + ")");
        }
        List<Page> pages = new ArrayList<>();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) {
                throw new IllegalArgumentException("every question must be an object {header, question, options, multi?}");
            }
            JsonObject o = e.getAsJsonObject();
            // A header is cut to 12 code points: a 15-character header becomes 11 characters plus
            // an ellipsis.
            String header = oneLine(string(o.get("header"), "questions[].header"), MAX_HEADER_CHARS);
            String text = clean(string(o.get("question"), "questions[].question"), MAX_QUESTION_CHARS);
            // This is checked after cleaning, so a header or question made only of whitespace or
            // control characters is refused.
            if (header.isEmpty() || text.isEmpty()) {
                throw new IllegalArgumentException("questions[].header and questions[].question must not be empty");
            }
            pages.add(new Page(
                header,
                text,
                options(o.get("options")),
                flag(o.get("multi"), "questions[].multi", false),
                flag(o.get("allow_other"), "questions[].allow_other", true)
            ));
        }
        Page first = pages.get(0);
        // A quiz has no details or preset. The first page fills the flat fields, but the accessors
        // read the pages.
        return new Question(first.text(), first.options(), first.allowOther(), null, null, pages);
    }

    private static List<Option> options(@Nullable JsonElement opts) {
        if (opts == null || !opts.isJsonArray()) {
            throw new IllegalArgumentException(
                "options must be an array of {label, description?}"
            );
        }
        int n = opts.getAsJsonArray().size();
        // The count is checked before any entry is parsed.
        if (n < MIN_OPTIONS || n > MAX_OPTIONS) {
            throw new IllegalArgumentException("options must have " + MIN_OPTIONS + " to "
                + MAX_OPTIONS + " entries (got " + n + ")");
        }
        List<Option> options = new ArrayList<>();
        for (JsonElement o : opts.getAsJsonArray()) {
            if (!o.isJsonObject()) {
                throw new IllegalArgumentException("every option must be an object {label, description?}");
            }
            JsonObject oo = o.getAsJsonObject();
            String label = clean(string(oo.get("label"), "options[].label"), MAX_LABEL_CHARS);
            if (label.isEmpty()) throw new IllegalArgumentException("option labels must not be empty");
            JsonElement d = oo.get("description");
            // A description that is missing, null or blank after cleaning is stored as null.
            String desc = d == null || d.isJsonNull() ? null : clean(string(d, "options[].description"), MAX_DESCRIPTION_CHARS);
            options.add(new Option(label, desc == null || desc.isEmpty() ? null : desc));
        }
        return options;
    }

    /** A boolean argument, or {@code absent} when the field is missing or null. */
    private static boolean flag(@Nullable JsonElement e, String field, boolean absent) {
        if (e == null || e.isJsonNull()) return absent;
        // Only a JSON boolean counts; the string "true" is refused.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        throw new IllegalArgumentException(field + " must be a boolean");
    }

    /** The preset's fixed question, read from the active translation. */
    private static String presetText(String preset) {
        return Tr.of("architect.ask." + preset + ".question").resolve();
    }

    /** The three confirmations — approve, change, don't ask again — from the active translation. */
    private static List<Option> presetOptions(String preset) {
        return List.of(
            new Option(Tr.of("architect.ask." + preset + ".yes").resolve(), null),
            new Option(Tr.of("architect.ask.plan.change").resolve(), null),
            new Option(Tr.of("architect.ask.plan.dont_ask").resolve(), null)
        );
    }

    /** The requested preset — or {@code null} when absent or unknown. */
    private static @Nullable String preset(@Nullable JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        String p = string(e, "preset");
        // An unknown preset is ignored, which leaves an ordinary question built from the given
        // text and options.
        return PRESETS.contains(p) ? p : null;
    }

    /**
     * Everything optional is dropped when empty or blank rather than stored as
     * an empty string; details with nothing left are {@code null}.
     */
    private static @Nullable Details details(@Nullable JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonObject()) {
            throw new IllegalArgumentException(
                "details must be an object {summary?, scope?, items?, notes?}"
            );
        }
        JsonObject d = e.getAsJsonObject();
        Details out = new Details(
            line(d.get("summary"), "details.summary", MAX_SUMMARY_CHARS),
            line(d.get("scope"), "details.scope", MAX_NOTE_CHARS),
            lines(d.get("items"), "details.items", MAX_ITEMS, MAX_ITEM_CHARS),
            lines(d.get("notes"), "details.notes", MAX_NOTES, MAX_NOTE_CHARS)
        );
        return out.isEmpty() ? null : out;
    }

    /** An optional one-line string, or {@code null} when absent or blank. */
    private static @Nullable String line(@Nullable JsonElement e, String field, int maxChars) {
        if (e == null || e.isJsonNull()) return null;
        String l = oneLine(string(e, field), maxChars);
        return l.isEmpty() ? null : l;
    }

    /** An optional list of one-line strings; blank entries are skipped. */
    private static List<String> lines(@Nullable JsonElement e, String field, int maxCount, int maxChars) {
        if (e == null || e.isJsonNull()) return List.of();
        if (!e.isJsonArray()) {
            throw new IllegalArgumentException(field + " must be an array of strings");
        }
        List<String> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            String l = oneLine(string(x, field + "[]"), maxChars);
            // Entries past maxCount are dropped but must still be strings. Blank entries do not
            // use up the count.
            if (!l.isEmpty() && out.size() < maxCount) out.add(l);
        }
        return out;
    }

    /** Collapses all whitespace runs to single spaces, so the text never carries a newline. */
    private static String oneLine(String s, int max) {
        // \s+ also matches newlines, so they become spaces before clean would keep them.
        return clean(s.replaceAll("\\s+", " "), max);
    }

    private static String string(@Nullable JsonElement e, String field) {
        // Numbers and booleans are refused rather than turned into text.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(field + " must be a string");
        }
        return e.getAsString();
    }

    /**
     * Removes control characters other than newlines and caps the length —
     * the model's arguments come from outside, so never trust them as-is. A
     * cut is marked with an ellipsis.
     */
    static String clean(String s, int max) {
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(cp -> {
            // Newline is the only control character kept. Tab and carriage return are removed, not
            // replaced: "a\r\nb" becomes "a\nb" and "a\tb" becomes "ab".
            if (cp == '\n' || !Character.isISOControl(cp)) sb.appendCodePoint(cp);
        });
        // Stripping happens after the removal, so whitespace behind a removed control character is
        // still trimmed.
        String t = sb.toString().strip();
        // The length is counted in code points, so a surrogate pair is never split. A cut keeps
        // max - 1 code points plus the ellipsis, exactly max in all: a 320-code-point text capped
        // at 300 becomes 299 code points and an ellipsis.
        return t.codePointCount(0, t.length()) > max
            ? t.substring(0, t.offsetByCodePoints(0, max - 1)) + "…"
            : t;
    }

    /** The text of the page being shown. */
    public String text() {
        // For a quiz the shown page decides; a preset is translated anew on each call.
        if (!pages.isEmpty()) return pages.get(page).text();
        return preset == null ? text : presetText(preset);
    }

    /** The options of the page being shown. */
    public List<Option> options() {
        if (!pages.isEmpty()) return pages.get(page).options();
        return preset == null ? options : presetOptions(preset);
    }

    /** Whether a free-text answer is offered — decided by the quiz page when there is one. */
    public boolean allowOther() {
        return pages.isEmpty() ? allowOther : pages.get(page).allowOther();
    }

    /** The plan to approve, or {@code null} for a plain ask. */
    public @Nullable Details details() {
        return details;
    }

    /** The quiz pages, or empty for a single question. */
    public List<Page> pages() {
        return pages;
    }

    /**
     * Which page is shown. A quiz can be answered on any page, so this is
     * navigation, not progress.
     */
    public int page() {
        return page;
    }

    /** Whether the shown page toggles several options instead of answering. */
    public boolean multiSelect() {
        return !pages.isEmpty() && pages.get(page).multi();
    }

    /** What page {@code i} was answered with, once it was. */
    public @Nullable Answer answer(int i) {
        // An out-of-range index yields null instead of throwing.
        return i >= 0 && i < answers.length ? answers[i] : null;
    }

    /** Page {@code i}'s toggled options, or its pick of a single-select. */
    public Set<Integer> selected(int i) {
        if (i < 0 || i >= pages.size()) return Set.of();
        // A multi-select page shows its live toggles, even ones not yet committed. A single-select
        // page shows its committed pick, and a free-text answer shows nothing.
        if (pages.get(i).multi()) return Set.copyOf(toggled.get(i));
        Answer a = answers[i];
        return a != null && a.choice() >= 0 ? Set.of(a.choice()) : Set.of();
    }

    /** Whether the page is answered, or the first one still waiting for an answer. */
    public boolean reachable(int i) {
        // With three pages and only page 0 answered, pages 0 and 1 are reachable and page 2 is
        // not. Once page 2 is answered too, all three are reachable.
        return i >= 0 && i < pages.size() && (answers[i] != null || i == firstUnanswered());
    }

    private int firstUnanswered() {
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] == null) return i;
        }
        return -1;
    }

    /** A multi-select can only be confirmed once something is toggled. */
    public boolean canConfirm() {
        return isPending() && multiSelect() && !toggled.get(page).isEmpty();
    }

    /** Whether answering the shown page closes the quiz. */
    public boolean lastOpenPage() {
        // The shown page's own answer is ignored, because answering it is what would close the
        // quiz. A single question has no pages, so this is always true for it.
        for (int i = 0; i < answers.length; i++) {
            if (i != page && answers[i] == null) return false;
        }
        return true;
    }

    /** Every page's answer, in page order — only once the quiz is answered. */
    public List<Answer> answers() {
        // Reaching CHOSEN means every page has an answer, so List.of never meets a null here. The
        // copy keeps callers away from the array.
        return state != State.CHOSEN || pages.isEmpty() ? List.of() : List.of(Arrays.copyOf(answers, answers.length));
    }

    /** The change field of a plan approval, or {@code null}. */
    public @Nullable InlineField field() {
        return field;
    }

    /** The don't-ask-again toggle of a plan approval. */
    public boolean dontAskAgain() {
        return dontAskAgain;
    }

    public State state() {
        return state;
    }

    public boolean isPending() {
        return state == State.PENDING;
    }

    /** The picked option index of a single question; {@code -1} otherwise. */
    public int choice() {
        return choice;
    }

    /** The free-text answer once {@link State#OTHER}; {@code null} otherwise. */
    public @Nullable String otherText() {
        return otherText;
    }

    /**
     * Applies a pick to the shown page — toggle for a multi-select, answer for
     * a single select. Returns the answer JSON once the question is answered,
     * or {@code null} while pages remain.
     */
    @Nullable JsonObject pick(int index) {
        // The index is checked against the options of the page now shown.
        if (!isPending() || index < 0 || index >= options().size()) {
            throw new IllegalStateException("cannot choose " + index);
        }
        if (pages.isEmpty()) return choose(index);
        if (pages.get(page).multi()) {
            TreeSet<Integer> t = toggled.get(page);
            // A pick toggles the option: it is removed if present, otherwise added.
            if (!t.remove(index)) t.add(index);
            dirty = true; // Leaving the page commits the toggles.
            return null;
        }
        // This overwrites any earlier answer, so a page revisited with goTo can be answered again.
        answers[page] = Answer.of(index);
        return advance();
    }

    /** Single-select pick: the answer JSON the question is resolved with. */
    JsonObject choose(int index) {
        // This path is only for a single question. For a preset, the stored and the freshly
        // translated options both have three entries, so the check and the label agree.
        if (!isPending() || !pages.isEmpty() || index < 0 || index >= options.size()) {
            throw new IllegalStateException("cannot choose " + index);
        }
        state = State.CHOSEN;
        choice = index;

        JsonObject r = new JsonObject();
        r.addProperty("choice", index);
        r.addProperty("label", options().get(index).label());
        dontAsk(r);
        return r;
    }

    /**
     * Confirms the shown multi-select page and, once it completes the quiz,
     * returns every answer; otherwise {@code null} and moves on.
     */
    @Nullable JsonObject confirm() {
        if (!canConfirm()) throw new IllegalStateException("nothing to confirm");
        // canConfirm guarantees at least one toggle, so a confirmed page never gets an empty multi
        // answer.
        answers[page] = Answer.many(toggled.get(page));
        return advance();
    }

    /**
     * Jumps to another page the quiz has reached. Leaving a toggled
     * multi-select commits it.
     */
    boolean goTo(int i) {
        if (!isPending() || !reachable(i)) return false;
        // Staying on the same page commits nothing.
        if (i == page) return true;
        leave();
        // Leaving can clear the page's answer and change which page is the first unanswered one.
        // If page 0 is a multi-select emptied of its toggles, going to page 1 fails: page 0 is now
        // the first open page, so page 1 is out of reach.
        if (!reachable(i)) return false;
        page = i;
        return true;
    }

    /** The free-text answer. */
    @Nullable JsonObject answerOther(String text) {
        if (!isPending() || !allowOther()) throw new IllegalStateException("cannot answer with free text");
        if (!pages.isEmpty()) {
            answers[page] = Answer.other(text);
            // The page's toggles are cleared so they no longer show for a page answered with text.
            toggled.get(page).clear();
            return advance();
        }
        state = State.OTHER;
        otherText = text;

        JsonObject r = new JsonObject();
        r.add("choice", JsonNull.INSTANCE);
        r.addProperty("other_text", text);
        dontAsk(r);
        return r;
    }

    /**
     * The player wants to change the plan: the change option together with
     * the written text.
     */
    JsonObject answerChange(String text) {
        if (!isPending() || field == null) throw new IllegalStateException("no change field");
        state = State.OTHER;
        // choice is set to the change option's position while the state is OTHER, so both the
        // option and the text reach the model.
        choice = 1;
        otherText = text;

        JsonObject r = new JsonObject();
        r.addProperty("choice", 1);
        r.addProperty("label", options().get(1).label());
        r.addProperty("other_text", text);
        dontAsk(r);
        return r;
    }

    void toggleDontAsk() {
        // This has no effect once the question is answered, or on a question without the change
        // field.
        if (isPending() && field != null) dontAskAgain = !dontAskAgain;
    }

    private void dontAsk(JsonObject r) {
        if (dontAskAgain) r.addProperty("dont_ask_again", true);
    }

    /**
     * Commits the toggles of the page being left — but only when something
     * really changed, so leaving and coming back lands exactly where it was.
     */
    private void leave() {
        // An emptied multi-select loses its answer, so that page becomes open again.
        if (dirty && pages.get(page).multi()) {
            TreeSet<Integer> t = toggled.get(page);
            answers[page] = t.isEmpty() ? null : Answer.many(t);
        }
        dirty = false;
    }

    /**
     * Moves on after an answer: wraps to the next unanswered page, or
     * completes the quiz when none is left. Returns the completing result, or
     * {@code null} when there is still a page to answer.
     */
    private @Nullable JsonObject advance() {
        dirty = false;
        // The search runs forward from the next page and wraps, checking the current page last: on
        // page 1 of three, the order is 2, 0, 1.
        for (int k = 1; k <= pages.size(); k++) {
            int i = (page + k) % pages.size();
            if (answers[i] == null) {
                page = i;
                return null;
            }
        }
        // From here every answer is non-null, so a below is never null.
        state = State.CHOSEN;

        // Every answer, in page order.
        JsonArray all = new JsonArray();
        for (int i = 0; i < pages.size(); i++) {
            Page pg = pages.get(i);
            Answer a = answers[i];
            JsonObject o = new JsonObject();
            o.addProperty("header", pg.header());
            // Each answer holds exactly one form: free text, several choices, or a single
            // positional choice.
            if (a.otherText() != null) {
                o.add("choice", JsonNull.INSTANCE);
                o.addProperty("other_text", a.otherText());
            } else if (!a.choices().isEmpty()) {
                o.add("choice", JsonNull.INSTANCE);
                JsonArray cs = new JsonArray();
                JsonArray ls = new JsonArray();
                for (int c : a.choices()) {
                    cs.add(c);
                    ls.add(pg.options().get(c).label());
                }
                o.add("choices", cs);
                o.add("labels", ls);
            } else {
                o.addProperty("choice", a.choice());
                o.addProperty("label", pg.options().get(a.choice()).label());
            }
            all.add(o);
        }

        JsonObject r = new JsonObject();
        r.add("answers", all);
        return r;
    }

    /** Cancels the question; it is resolved with a cancelled result. */
    JsonObject cancel() {
        // This throws rather than overwriting an answer that is already resolved.
        if (!isPending()) throw new IllegalStateException("not pending");
        state = State.CANCELLED;

        // A cancellation carries no positional choice.
        JsonObject r = new JsonObject();
        r.add("choice", JsonNull.INSTANCE);
        r.addProperty("cancelled", true);
        return r;
    }
}
