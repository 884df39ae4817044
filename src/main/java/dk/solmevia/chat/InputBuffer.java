package dk.solmevia.chat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Pure model of the chat input field — text, caret, multi-line selection,
 * and an undo/redo history.
 *
 * <p>Indices are flat offsets in {@code char}s into the {@code \n}-delimited
 * text. The caret sits <em>between</em> characters; {@link #cursor} and
 * {@link #anchor} bound the selection (equal = no selection). An edit never
 * grows the text past {@code maxLength}: inserted text is truncated to what
 * fits.
 *
 * <p>Surrogate-aware: caret motion and deletion treat emoji and other
 * astral-plane code points as one step.
 */
public final class InputBuffer {

    /** What {@code Enter} does, decided against the code-fence shape. */
    public enum Enter { SEND, NEWLINE }

    /**
     * Edit kind for undo coalescing. Consecutive {@code TYPE},
     * {@code BACKSPACE} or {@code DELETE} edits made where the previous one
     * left the caret share one undo unit; a typed non-blank right after
     * whitespace starts a new one. {@code OTHER} never coalesces, which is
     * why replacing a selection is recorded as {@code OTHER}.
     */
    private enum Kind { TYPE, BACKSPACE, DELETE, OTHER }

    private record Snapshot(String text, int cursor, int anchor) {}

    static final int UNDO_LIMIT = 200;
    /** A line that opens a fenced code block. */
    private static final Pattern FENCE_OPEN =
            Pattern.compile("^( {0,3})(`{3,}|~{3,})[ \\t]*([^`]*?)[ \\t]*$");
    /** A line that closes the open fence (same family, no info string). */
    private static final Pattern FENCE_CLOSE =
            Pattern.compile("^ {0,3}(`{3,}|~{3,})[ \\t]*$");

    private final int maxLength;
    private String text = "";
    private int cursor;
    private int anchor;
    private final Deque<Snapshot> undo = new ArrayDeque<>();
    private final Deque<Snapshot> redo = new ArrayDeque<>();
    private @Nullable Kind lastKind;
    private int lastEditCaret = -1;

    public InputBuffer(int maxLength) {
        this.maxLength = maxLength;
    }

    // ------------------------------------------------------------ state

    public String text() { return text; }
    public int cursor() { return cursor; }
    public int anchor() { return anchor; }
    public boolean isEmpty() { return text.isEmpty(); }
    public boolean hasSelection() { return anchor != cursor; }
    public int selectionStart() { return Math.min(anchor, cursor); }
    public int selectionEnd() { return Math.max(anchor, cursor); }
    public String selectedText() { return text.substring(selectionStart(), selectionEnd()); }

    /** Replaces the whole content, caret at end; undoable. */
    public void set(String value) {
        // Truncation happens before the equality test, so a value whose first maxLength chars
        // equal the current text only moves the caret.
        if (value.length() > maxLength) value = value.substring(0,
                maxLength > 0 && Character.isHighSurrogate(value.charAt(maxLength - 1))
                        ? maxLength - 1 : maxLength);
        // Unchanged content records no undo unit and keeps the redo history.
        if (value.equals(this.text)) { moveTo(this.text.length(), false); return; }
        record(Kind.OTHER, value);
        text = value;
        cursor = anchor = text.length();
        afterEdit(Kind.OTHER);
    }

    /** Wipes everything and forgets history. */
    public void clear() {
        text = "";
        anchor = cursor = 0;
        undo.clear();
        redo.clear();
        // lastEditCaret is left as is, but with lastKind null the next edit cannot coalesce
        // anyway.
        lastKind = null;
    }

    // ------------------------------------------------------------ edits

    /** Inserts at the caret, replacing any selection (paste content). */
    public void insert(String s) {
        // Every paste is its own undo unit.
        replace(selectionStart(), selectionEnd(), normalize(s), Kind.OTHER);
    }

    /** Inserts one typed character/string at the caret, replacing any
     *  selection. Runs that aren't replacing a selection coalesce into one
     *  undo unit. */
    public void type(String s) {
        // Typing over a selection is recorded as OTHER, so one undo restores the replaced
        // selection.
        replace(selectionStart(), selectionEnd(), normalize(s),
                hasSelection() ? Kind.OTHER : Kind.TYPE);
    }

    // Line breaks are normalized to LF.
    private static String normalize(String s) {
        // CRLF is replaced first, because running the lone-CR pass first would turn each CRLF into
        // two line breaks.
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }

    public void backspace() {
        if (hasSelection()) deleteSelection();
        else if (cursor > 0) replace(prevChar(text, cursor), cursor, "", Kind.BACKSPACE);
    }

    public void delete() {
        if (hasSelection()) deleteSelection();
        else if (cursor < text.length())
            replace(cursor, nextChar(text, cursor), "", Kind.DELETE);
    }

    /** Deletes back to the start of the word before the caret (skipping
     *  any non-word characters in between). */
    public void deleteWordBack() {
        if (hasSelection()) deleteSelection();
        else replace(wordStartBefore(text, cursor), cursor, "", Kind.OTHER);
    }

    /** Deletes forward: on {@code mac} to the end of the next word
     *  ({@link #wordEndAfter}), elsewhere to the start of the next word
     *  ({@link #nextWordStart}). */
    public void deleteWordForward(boolean mac) {
        if (hasSelection()) deleteSelection();
        else replace(cursor, mac ? wordEndAfter(text, cursor) : nextWordStart(text, cursor), "", Kind.OTHER);
    }

    /** Deletes from the start of the caret's (wrapped) line to the caret;
     *  at the line start it falls back to a plain backspace. */
    public void deleteToLineStart(List<TextWrapper.Line> lines) {
        if (hasSelection()) { deleteSelection(); return; }
        int start = lines.get(TextWrapper.lineOf(lines, cursor)).start();
        // At the row start this deletes the character before, so repeated presses keep deleting
        // across row and line boundaries.
        if (start == cursor) backspace();
        else replace(start, cursor, "", Kind.OTHER);
    }

    /** Deletes from the caret to the end of its (wrapped) line, not
     *  counting a soft-wrap breaking character; at the line end it falls
     *  back to a plain delete. */
    public void deleteToLineEnd(List<TextWrapper.Line> lines) {
        if (hasSelection()) { deleteSelection(); return; }
        int end = lineEndPos(lines, cursor);
        if (end == cursor) delete();
        else replace(cursor, end, "", Kind.OTHER);
    }

    public void deleteSelection() {
        if (hasSelection()) replace(selectionStart(), selectionEnd(), "", Kind.OTHER);
    }

    /** Cut = copy + delete; the caller writes the returned text to the
     *  clipboard. */
    public String cut() {
        String s = selectedText();
        deleteSelection();
        return s;
    }

    /** Decides what Enter means and applies the edit when it is a line break. */
    public Enter enter() {
        Fence f = fenceAt(text, cursor);
        // Outside a fence the buffer is left untouched, and sending is the caller's job.
        if (f == null) return Enter.SEND;
        // Caret at the very end of an unclosed opening fence: scaffold the
        // closing fence and put the caret on the empty line between.
        if (f.closeStart() < 0 && !hasSelection() && cursor == f.openEnd()) {
            // Example: opener "  ```java" at offset 0 has openEnd 9 and indent "  ". This inserts
            // "\n  \n  ```", and the caret goes to 9 + 1 + 2 = 12, the end of the indented blank
            // line.
            String insert = "\n" + f.indent() + "\n" + f.indent() + f.marker();
            // When the scaffold doesn't fit, this falls through to a plain line break, which is
            // itself truncated to nothing when no room is left.
            if (text.length() + insert.length() <= maxLength) {
                replace(cursor, cursor, insert, Kind.OTHER);
                // replace() left the caret after the closing marker, so it is moved here and
                // lastEditCaret is kept equal to the moved caret.
                anchor = cursor = f.openEnd() + 1 + f.indent().length();
                lastEditCaret = cursor;
                return Enter.NEWLINE;
            }
        }
        // Inside a fence Enter always reports NEWLINE, even when this replace changed nothing.
        replace(selectionStart(), selectionEnd(), "\n", Kind.OTHER);
        return Enter.NEWLINE;
    }

    /** Inside a code fence Tab inserts two spaces; returns {@code false}
     *  outside fences. */
    public boolean tab() {
        if (!inCodeFence()) return false;
        replace(selectionStart(), selectionEnd(), "  ", Kind.OTHER);
        return true;
    }

    /** Is the caret inside a fenced code block? */
    public boolean inCodeFence() {
        return fenceAt(text, cursor) != null;
    }

    private boolean replace(int from, int to, String s, Kind kind) {
        // Room is the limit minus what remains after removing [from, to). With maxLength 10, an
        // 8-char text and a 2-char selection, room is 10 - 6 = 4, so a 6-char paste keeps its
        // first 4 chars. The clamp below keeps a negative room away from substring.
        int room = maxLength - (text.length() - (to - from));
        if (s.length() > room) {
            int cut = Math.max(0, room);
            // Never split a surrogate pair at the truncation point.
            if (cut > 0 && Character.isHighSurrogate(s.charAt(cut - 1))) cut--;
            s = s.substring(0, cut);
        }
        // Returning before record() keeps a no-op from pushing an empty undo unit or clearing
        // redo. One example is a paste truncated to nothing with no selection.
        if (s.isEmpty() && from == to) return false; // nothing to do
        // record() must run before text and caret change, because it snapshots the pre-edit state
        // and compares the pre-edit caret with lastEditCaret.
        record(kind, s);
        text = text.substring(0, from) + s + text.substring(to);
        anchor = cursor = from + s.length();
        afterEdit(kind);
        return true;
    }

    /** Opens a new undo unit unless this edit coalesces with the previous
     *  one (same kind, caret exactly where it left off). A typed non-blank
     *  right after whitespace starts a new unit. */
    private void record(Kind kind, String inserted) {
        // Here cursor is still the pre-edit caret. Backspace leaves the caret at from, so the next
        // Backspace starts exactly at lastEditCaret and joins the unit. Delete keeps the caret in
        // place and joins the same way.
        boolean coalesce = kind != Kind.OTHER && kind == lastKind
                && cursor == lastEditCaret && !hasSelection();
        // Typing "hi there" gives two units, "hi " and "there": the t follows a space, so it takes
        // a new snapshot.
        if (coalesce && kind == Kind.TYPE && !inserted.isBlank()
                && cursor > 0 && Character.isWhitespace(text.charAt(cursor - 1)))
            coalesce = false; // a new word after whitespace starts a new unit
        if (!coalesce) {
            undo.push(new Snapshot(text, cursor, anchor));
            while (undo.size() > UNDO_LIMIT) undo.removeLast();
        }
        // This runs on coalesced edits too, not only when a new unit opens.
        redo.clear(); // any edit invalidates the redo branch
    }

    private void afterEdit(Kind kind) {
        lastKind = kind;
        lastEditCaret = cursor;
    }

    public boolean undo() {
        if (undo.isEmpty()) return false;
        // The current state goes onto the other stack first, so undo and redo retrace each other
        // step by step.
        redo.push(new Snapshot(text, cursor, anchor));
        restore(undo.pop());
        return true;
    }

    public boolean redo() {
        if (redo.isEmpty()) return false;
        undo.push(new Snapshot(text, cursor, anchor));
        restore(redo.pop());
        return true;
    }

    private void restore(Snapshot s) {
        text = s.text();
        cursor = s.cursor();
        anchor = s.anchor();
        lastKind = null; // an undo is never part of a typing unit
    }

    // -------------------------------------------------------- selection

    /** Caret move to {@code pos}; {@code select} extends from the anchor,
     *  otherwise the selection collapses (anchor follows). */
    private void moveTo(int pos, boolean select) {
        // Callers may pass positions out of range; they are clamped to [0, text length].
        cursor = Math.max(0, Math.min(pos, text.length()));
        if (!select) anchor = cursor;
        lastKind = null; // any motion ends the typing/deleting unit
    }

    /** Explicit anchor+cursor — drag selection, shift+click. */
    public void select(int from, int to) {
        // moveTo clamps only the caret, so the anchor is clamped here.
        anchor = Math.max(0, Math.min(from, text.length()));
        moveTo(to, true);
    }

    public void selectAll() { select(0, text.length()); }

    /** Click: caret to position; {@code extend} keeps the anchor,
     *  otherwise the selection collapses. */
    public void click(int pos, boolean extend) { moveTo(pos, extend); }

    /** Double-click: select the word under/nearest the caret. */
    public void selectWordAt(int pos) {
        int[] r = wordAt(text, pos);
        select(r[0], r[1]);
    }

    /** Selects the whole {@code \n}-delimited paragraph under {@code pos}. */
    public void selectParagraphAt(int pos) {
        pos = Math.max(0, Math.min(pos, text.length()));
        // Searching from pos - 1 makes a caret just after a '\n' select its own line, not the one
        // before. At pos 0 the search yields -1 and start 0.
        int start = text.lastIndexOf('\n', pos - 1) + 1;
        // A caret on a '\n' selects the line that break ends, without the break.
        int nl = text.indexOf('\n', pos);
        select(start, nl < 0 ? text.length() : nl);
    }

    // ---------------------------------------------------- caret motion

    public void left() { left(false); }
    public void right() { right(false); }

    public void left(boolean select) {
        // Plain Left with a selection lands on its start (standard collapse).
        if (!select && hasSelection()) moveTo(selectionStart(), false);
        else moveTo(prevChar(text, cursor), select);
    }

    public void right(boolean select) {
        if (!select && hasSelection()) moveTo(selectionEnd(), false);
        else moveTo(nextChar(text, cursor), select);
    }

    /** Word left: skip non-word characters, then the word. */
    public void wordLeft(boolean select) {
        moveTo(wordStartBefore(text, cursor), select);
    }

    /** Word right: on {@code mac} to the end of the next word
     *  ({@link #wordEndAfter}), elsewhere to the start of the next word
     *  ({@link #nextWordStart}). */
    public void wordRight(boolean select, boolean mac) {
        moveTo(mac ? wordEndAfter(text, cursor) : nextWordStart(text, cursor), select);
    }

    /** Caret to the start of the buffer. */
    public void textStart(boolean select) { moveTo(0, select); }

    /** Caret to the end of the buffer. */
    public void textEnd(boolean select) { moveTo(text.length(), select); }

    public void home(List<TextWrapper.Line> lines) { home(lines, false); }
    public void end(List<TextWrapper.Line> lines) { end(lines, false); }

    /** Caret to the start of the <em>wrapped row</em> the caret is on. */
    public void home(List<TextWrapper.Line> lines, boolean select) {
        moveTo(lines.get(TextWrapper.lineOf(lines, cursor)).start(), select);
    }

    /** Caret to the end of the <em>wrapped row</em> the caret is on. */
    public void end(List<TextWrapper.Line> lines, boolean select) {
        moveTo(lineEndPos(lines, cursor), select);
    }

    private static int lineEndPos(List<TextWrapper.Line> lines, int pos) {
        TextWrapper.Line l = lines.get(TextWrapper.lineOf(lines, pos));
        // A soft-wrapped row ends with its breaking character, which belongs to the row but must
        // not hold the caret: a wrapping row [10, 16) ends at 15. The max keeps an empty row at
        // its start.
        return l.lastOfParagraph() ? l.end() : Math.max(l.start(), l.end() - 1);
    }

    /** Up/Down across wrapped rows, keeping the column. */
    public boolean moveLine(List<TextWrapper.Line> lines, int delta) {
        return moveLine(lines, delta, false);
    }

    public boolean moveLine(List<TextWrapper.Line> lines, int delta, boolean select) {
        int li = TextWrapper.lineOf(lines, cursor);
        int target = li + delta;
        if (target < 0 || target >= lines.size()) return false;
        int col = cursor - lines.get(li).start();
        TextWrapper.Line t = lines.get(target);
        // Soft-wrapped target rows may not take the caret at the breaking
        // space (it would fall on the next row); hard-break rows may.
        int maxCol = t.lastOfParagraph() ? t.end() - t.start()
                                         : Math.max(0, t.end() - t.start() - 1);
        int pos = t.start() + Math.min(col, maxCol);
        // Never seat the caret between the two halves of an emoji.
        if (pos > 0 && pos < text.length() && Character.isLowSurrogate(text.charAt(pos))) pos--;
        moveTo(pos, select);
        return true;
    }

    // ----------------------------------------------- word/char helpers

    static int prevChar(String t, int pos) {
        if (pos <= 0) return 0;
        // Steps two chars only over a well-formed pair; a lone surrogate counts as one step.
        return pos > 1 && Character.isLowSurrogate(t.charAt(pos - 1))
                && Character.isHighSurrogate(t.charAt(pos - 2)) ? pos - 2 : pos - 1;
    }

    static int nextChar(String t, int pos) {
        if (pos >= t.length()) return t.length();
        return pos + 1 < t.length() && Character.isHighSurrogate(t.charAt(pos))
                && Character.isLowSurrogate(t.charAt(pos + 1)) ? pos + 2 : pos + 1;
    }

    private static boolean isWordCp(int cp) {
        if (Character.isLetterOrDigit(cp) || cp == '_') return true;
        // Combining marks count as part of a word.
        int type = Character.getType(cp);
        return type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    /** A word character, or a joiner ({@code '.'} {@code '\''}
     *  {@code '’'}) flanked by word characters on both sides — so
     *  {@code don't} and {@code server.txt} select whole, while a trailing
     *  {@code '.'} is not part of the word. */
    static boolean isWordAt(String t, int i) {
        int cp = t.codePointAt(i);
        if (isWordCp(cp)) return true;
        if (cp != '\'' && cp != '’' && cp != '.') return false;
        // A joiner at the first or last index lacks a neighbour on one side and never joins.
        if (i <= 0 || i + 1 >= t.length()) return false;
        return isWordCp(t.codePointBefore(i)) && isWordCp(t.codePointAt(i + 1));
    }

    static int wordStartBefore(String t, int pos) {
        // Example: in "foo  bar" with the caret at 5, the first loop skips the two spaces back to
        // 3, and the second skips "foo" to 0.
        int i = pos;
        while (i > 0 && !isWordAt(t, prevChar(t, i))) i = prevChar(t, i);
        while (i > 0 && isWordAt(t, prevChar(t, i))) i = prevChar(t, i);
        return i;
    }

    static int wordEndAfter(String t, int pos) {
        int i = pos;
        while (i < t.length() && !isWordAt(t, i)) i = nextChar(t, i);
        while (i < t.length() && isWordAt(t, i)) i = nextChar(t, i);
        return i;
    }

    /** Skips any word under the caret, then blanks and punctuation, landing
     *  at the start of the <em>next</em> word. */
    static int nextWordStart(String t, int pos) {
        int i = pos;
        while (i < t.length() && isWordAt(t, i)) i = nextChar(t, i);
        while (i < t.length() && !isWordAt(t, i)) i = nextChar(t, i);
        return i;
    }

    /** [start, end) of the word under {@code pos}, used for double-click
     *  selection. On blanks it covers the blank run; at the very end of a
     *  word, that word; on a line break, an empty range; on any other
     *  character, that single character. */
    public static int[] wordAt(String t, int pos) {
        pos = Math.max(0, Math.min(pos, t.length()));
        if (t.isEmpty()) return new int[] {0, 0};

        // Anchor on the char under the caret, else the one before (end of text).
        int i = pos < t.length() ? pos : prevChar(t, pos);
        // Example: in "hi\n", pos 2 is the line break after a word, so i moves back to 1 and the
        // result is [0, 2].
        if (!isWordAt(t, i) && i > 0 && isWordAt(t, prevChar(t, i))
                && (pos == t.length() || t.charAt(i) == '\n'))
            i = prevChar(t, i); // end of line/text → the word before, not the break
        if (isWordAt(t, i)) {
            int s = i, e = i;
            while (s > 0 && isWordAt(t, prevChar(t, s))) s = prevChar(t, s);
            while (e < t.length() && isWordAt(t, e)) e = nextChar(t, e);
            return new int[] {s, e};
        }
        char c = t.charAt(i);
        if (c == ' ' || c == '\t') {
            int s = i, e = i;
            while (s > 0 && (t.charAt(s - 1) == ' ' || t.charAt(s - 1) == '\t')) s--;
            while (e < t.length() && (t.charAt(e) == ' ' || t.charAt(e) == '\t')) e++;
            return new int[] {s, e};
        }
        // The range is empty at the break, so the selection never takes the newline.
        if (c == '\n') return new int[] {i, i};
        // Any other character: select just that one.
        return new int[] {i, nextChar(t, i)};
    }

    // ------------------------------------------------------ code fences

    /** Position data for the fence covering the caret: the opening line,
     *  the matching closing line's start (or -1 while still open), and the
     *  opening line's indentation + marker for the auto-close insertion. */
    record Fence(int openStart, int openEnd, String indent, String marker,
                 int closeStart) {}

    /** CommonMark-shaped fence scan: returns the fence that starts at or
     *  before {@code pos} and is not closed on a line starting at or before
     *  {@code pos}. Closing takes the same character family and at least as
     *  many markers ({@code ````} closes {@code ```}). An unclosed fence
     *  runs to the end of the buffer. */
    static @Nullable Fence fenceAt(String t, int pos) {
        Fence open = null;
        int lineStart = 0;
        while (true) {
            int nl = t.indexOf('\n', lineStart);
            int lineEnd = nl < 0 ? t.length() : nl;
            // With no fence open, once the scan passes pos no later fence can cover it.
            if (open == null && pos < lineStart) return null; // before any open fence
            String line = t.substring(lineStart, lineEnd);
            if (open == null) {
                Matcher m = FENCE_OPEN.matcher(line);
                if (m.matches())
                    open = new Fence(lineStart, lineEnd, m.group(1), m.group(2), -1);
            } else if (closes(line, open.marker())) {
                // A closer starting after pos means pos is inside the fence. A closer starting at
                // or before pos ends the fence, so a caret even at the very start of the closing
                // line counts as outside. A caret anywhere on the opening line counts as inside.
                if (pos < lineStart)
                    return new Fence(open.openStart(), open.openEnd(),
                            open.indent(), open.marker(), lineStart);
                open = null; // closed before the caret: keep scanning for a new fence
            }
            if (nl < 0) break;
            lineStart = nl + 1;
        }
        return open != null && pos >= open.openStart() ? open : null;
    }

    private static boolean closes(String line, String marker) {
        Matcher m = FENCE_CLOSE.matcher(line);
        // The closer needs the same first character and at least as many markers: "```" is closed
        // by "````" but not by "``" or "~~~".
        return m.matches() && m.group(1).charAt(0) == marker.charAt(0)
                && m.group(1).length() >= marker.length();
    }

    // --------------------------------------------------------- hit test

    /** Flat buffer position for a wrapped render line and a pixel offset
     *  relative to the text origin — the boundary nearest {@code px}.
     *  {@code width} measures the rendered width of a string. */
    public static int indexAt(String t, List<TextWrapper.Line> lines, int li, double px,
                              ToIntFunction<String> width) {
        // lines must be non-empty. An out-of-range row index is clamped to the first or last row.
        li = Math.max(0, Math.min(li, lines.size() - 1));
        TextWrapper.Line l = lines.get(li);
        // Same rule as lineEndPos: a soft-wrap breaking character never takes a hit.
        int max = l.lastOfParagraph() ? l.end() : Math.max(l.start(), l.end() - 1);
        int best = l.start();
        int prevW = 0;
        int i = l.start();
        while (i < max) {
            int next = nextChar(t, i);
            // Widths are measured on the prefix from the row start, so prevW and w are cumulative.
            // With prefix widths 8 then 15, px 3 returns the row start and px 10 returns start +
            // 1, since the midpoints are 4 and 11.5.
            int w = width.applyAsInt(t.substring(l.start(), next));
            if (px < (prevW + w) / 2.0) return i; // left of this char's midpoint
            best = next;
            prevW = w;
            i = next;
        }
        // Past the last midpoint the caret goes to the row end.
        return Math.min(best, max); // past the last char: the line end
    }
}
