package dk.solmevia.ui.render;

import dk.solmevia.ask.Question;
import dk.solmevia.chat.ChatEntry;
import dk.solmevia.chat.ReplyProgress;
import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * A laid-out chat log. Each entry's layout is cached, keyed by everything it renders from, and
 * reused until that changes. The last layout also records the clickable hits, the tops of
 * assistant replies and the selection spans of each entry's text lines.
 */
public final class ChatLayout {

  /** Padding inside a user bubble. */
  static final int BOX_PAD_X = 6;
  static final int BOX_PAD_Y = 4;
  /** Mark ahead of each assistant reply. */
  public static final String DIAMOND = "◆";
  /** Arrow leading a question's answer in the transcript. */
  static final String ARROW = "→ ";

  /** Progress glyphs — a ring, a check, a cross — for running, done and failed steps. */
  static final String ICON_RUNNING = "◦";

  static final String ICON_DONE = "✓";
  static final String ICON_FAILED = "✕";
  /** A step that was retried. */
  static final String ICON_RETRY = "↻";

  /** The disclosure chevrons beside the fold line. */
  static final String COLLAPSED = "▶";

  static final String EXPANDED = "↓";

  /** The reason shown for a retried step, while running and once finished. */
  static final String RETRY_RUNNING = "architect.progress.reason.retrying";

  static final String RETRY_FIXED = "architect.progress.reason.fixed";
  /** The disclosure-button hit id, folded into the laid tree. */
  static final int PROGRESS_TOGGLE = 1;
  /** The "show now" button's hit id, folded into the laid tree. */
  static final int SHOW_NOW = 2;

  /**
   * The label's resolved text is also keyed in progressKey, so a change of language re-lays the
   * row.
   */
  static final String SHOW_NOW_KEY = "architect.progress.show_now";
  /** Base hit id for a message action button: {@code ACTION_BASE + index}. */
  static final int ACTION_BASE = 100;

  /** Horizontal padding inside a message button, vertical just inside its height. */
  private static final int BUTTON_PAD_X = 5;

  private static final int BUTTON_PAD_Y = 2;
  /** Gap between two buttons on a row. */
  private static final int BUTTON_GAP = 4;

  /** Prompt marker before a command in the transcript. */
  public static final String PROMPT = "› ";

  /** Left inset for the notes that follow a command. */
  static final int COMMAND_INDENT = 8;

  /**
   * Everything an entry's layout renders from. Two entries with equal keys may share one laid
   * tree, so anything new that affects drawing must be added here.
   */
  private record Key(
      String text,
      boolean streaming,
      @Nullable String marker,
      Question.@Nullable State state,
      int width,
      int fonts,
      @Nullable String progress,
      boolean indented,
      @Nullable String actions) {}

  private List<Toggle> toggles = new ArrayList<>();
  private List<Toggle> showNowHits = new ArrayList<>();
  private List<ActionHit> actionHits = new ArrayList<>();

  /**
   * Keyed by identity, not equals: only the very same entry object can reuse its layout. An equal
   * but distinct entry is laid out afresh.
   */
  private Map<ChatEntry, Cached> cache = new IdentityHashMap<>();
  private Map<String, Integer> replyTops = new HashMap<>();
  private List<ChatSelection.Span> spans = List.of();

  /** Lays out {@code entries} for a region {@code width} px wide; {@code fontsKey} identifies the font set. */
  public Laid layout(
      List<ChatEntry> entries,
      boolean waitingPlaceholder,
      int width,
      FontSize fs,
      TextMetrics m,
      int fontsKey) {
    Map<ChatEntry, Cached> next = new IdentityHashMap<>();
    Map<String, Integer> tops = new HashMap<>();
    List<Toggle> nextToggles = new ArrayList<>();
    List<Toggle> nextShowNow = new ArrayList<>();
    List<ActionHit> nextActions = new ArrayList<>();
    List<ChatSelection.Span> entrySpans = new ArrayList<>();
    int textLines = 0;
    Laid out = new Laid();
    int y = 0;
    ChatEntry.Role prevRole = null;
    boolean underCommand = false;

    for (ChatEntry e : entries) {
      Question q = e.question();
      // A QUESTION entry with no question is skipped too; otherwise entry() would reach the
      // requireNonNull on it.
      if (e.role() == ChatEntry.Role.QUESTION && (q == null || q.isPending())) {
        continue;
      } // pending questions are not shown here
      // A SYSTEM or ERROR entry without progress counts as a command's outcome. Outcomes directly
      // after a command, or after an outcome already indented under one, are shifted in. Any other
      // entry breaks the run.
      boolean result =
          (e.role() == ChatEntry.Role.SYSTEM || e.role() == ChatEntry.Role.ERROR)
              && e.progress() == null;
      boolean indented = underCommand && result;
      // Skipped pending questions hit the continue above first, so they neither break a command
      // run nor change prevRole.
      underCommand = e.role() == ChatEntry.Role.COMMAND || indented;

      Key key =
          new Key(
              e.text(),
              e.streaming(),
              e.marker() == null ? null : e.marker().resolve(),
              q == null ? null : q.state(),
              width,
              fontsKey,
              progressKey(e.progress()),
              indented,
              actionsKey(e));
      Cached c = cache.get(e);
      // Width and fontsKey are part of the key, so a resize or font change re-lays every entry
      // once.
      if (c == null || !c.key().equals(key)) {
        c = new Cached(key, indented ? indentedEntry(e, width, fs, m) : entry(e, width, fs, m));
      }
      next.put(e, c);

      if (prevRole != null) {
        y += gapBefore(prevRole, e.role(), m, fs);
      }
      if (e.role() == ChatEntry.Role.ASSISTANT && e.messageId() != null) {
        // Only the first assistant entry with a given message id records its top; later entries
        // sharing the id are ignored.
        tops.putIfAbsent(e.messageId(), y);
      }
      out.append(c.laid(), 0, y);
      // Re-home the entry's action buttons, which it tagged at its own origin.
      for (Laid.Hit h : c.laid().hits()) {
        // Hit ids below ACTION_BASE are the toggle and show-now ids. Ids past the end of the
        // action list are ignored.
        if (h.id() >= ACTION_BASE && h.id() - ACTION_BASE < e.actions().size()) {
          nextActions.add(
              new ActionHit(
                  new Laid.Hit(h.x0(), h.y0() + y, h.x1(), h.y1() + y, h.id()),
                  e.actions().get(h.id() - ACTION_BASE)));
        }
      }
      // Toggle and show-now hits are only recorded for entries with a message id, since clicks are
      // reported by that id.
      if (e.messageId() != null) {
        for (Laid.Hit h : c.laid().hits()) {
          if (h.id() == PROGRESS_TOGGLE) {
            nextToggles.add(
                new Toggle(
                    new Laid.Hit(h.x0(), h.y0() + y, h.x1(), h.y1() + y, h.id()), e.messageId()));
          } else if (h.id() == SHOW_NOW) {
            nextShowNow.add(
                new Toggle(
                    new Laid.Hit(h.x0(), h.y0() + y, h.x1(), h.y1() + y, h.id()), e.messageId()));
          }
        }
      }

      // Every Laid.Text op counts as one line, including icons, name lines and button labels. The
      // span is inclusive: with textLines at 5 and 3 ops, the entry covers lines 5 to 7.
      int lines = (int) c.laid().ops().stream().filter(o -> o instanceof Laid.Text).count();
      if (lines > 0) {
        entrySpans.add(new ChatSelection.Span(textLines, textLines + lines - 1, source(e)));
      }
      textLines += lines;

      // The player's own turns and finished, non-blank replies can be copied whole; a reply
      // also carries its message id.
      if (e.role() == ChatEntry.Role.PLAYER
          || (e.role() == ChatEntry.Role.ASSISTANT
              && !e.streaming()
              && !e.text().isBlank())) {
        String reportId = e.role() == ChatEntry.Role.ASSISTANT ? e.messageId() : null;
        // The copy region spans the full width and the entry's whole laid height.
        out.copy(new Laid.Copy(0, y, width, y + c.laid().height(), e.text(), false, reportId));
      }

      y += c.laid().height();
      prevRole = e.role();
    }

    // The waiting bubble is built fresh each time. It is never cached, adds no selection span or
    // copy region, and is spaced as if it were an assistant reply.
    if (waitingPlaceholder) {
      if (prevRole != null) {
        y += gapBefore(prevRole, ChatEntry.Role.ASSISTANT, m, fs);
      }
      Laid w = new Laid();
      int wy = nameLine(w, 0, fs, m);
      wy =
          MarkdownRenderer.text(
              w,
              List.of(new Run("…", Face.REGULAR, fs.body(), ChatTheme.MUTED)),
              0,
              wy,
              width,
              fs.body(),
              m);
      w.setHeight(wy);
      out.append(w, 0, y);
      y += wy;
    }

    // The cache is swapped for the entries seen this pass, so entries gone from the list drop out.
    // Stale keys are replaced rather than kept.
    cache = next;
    replyTops = tops;
    toggles = nextToggles;
    showNowHits = nextShowNow;
    actionHits = nextActions;
    // An unmodifiable snapshot; the hit lists are replaced on each layout rather than mutated in
    // place.
    spans = List.copyOf(entrySpans);
    out.setHeight(y);
    return out;
  }

  /** The clickable message buttons the last layout laid out. */
  public List<ActionHit> actionHits() {
    return actionHits;
  }

  /** The button under screen point {@code (x, y)}, or {@code null}. */
  public @Nullable ActionHit actionAt(double x, double y) {
    for (ActionHit a : actionHits) {
      if (a.hit().contains(x, y)) {
        return a;
      }
    }
    return null;
  }

  /** What the buttons render from — a change re-lays the entry. */
  private static @Nullable String actionsKey(ChatEntry e) {
    if (e.actions().isEmpty()) {
      return null;
    }
    // actionsLive leads the key, so switching buttons live or dead re-lays the entry. Their
    // colours and hits depend on it.
    StringBuilder sb = new StringBuilder().append(e.actionsLive());
    for (ChatEntry.Action a : e.actions()) {
      sb.append('|').append(a.label().resolve());
    }
    return sb.toString();
  }

  /** Lays the entry's action buttons under its body, wrapping to a new row when one doesn't fit. */
  static int buttons(Laid out, ChatEntry e, int y, int width, FontSize fs, TextMetrics m) {
    int size = fs.small();
    int lh = m.lineHeight(size);
    int h = lh + 2 * BUTTON_PAD_Y;
    int x = 0;
    // A 3 px gap between the body and the first button row.
    y += 3;
    List<ChatEntry.Action> actions = e.actions();
    for (int i = 0; i < actions.size(); i++) {
      String label = actions.get(i).label().resolve();
      int w = (int) Math.ceil(m.width(label, Face.SEMIBOLD, size)) + 2 * BUTTON_PAD_X;
      // The x > 0 guard keeps a button that is wider than the whole row on a row of its own,
      // overflowing, instead of wrapping forever.
      if (x > 0 && x + w > width) { // wrap rather than clip
        x = 0;
        y += h + BUTTON_GAP;
      }
      boolean live = e.actionsLive();
      if (live) {
        BrandButtonStyle st =
            BrandButtonStyle.of(BrandButtonStyle.Variant.SECONDARY, true, false, false, false);
        MarkdownRenderer.block(out, x, y, x + w, y + h, st.face(), st.shadow());
      } else {
        MarkdownRenderer.rect(out, x, y, x + w, y + h, ChatTheme.CARD_BG);
      }
      out.add(
          new Laid.Text(
              x + BUTTON_PAD_X,
              y + BUTTON_PAD_Y,
              lh,
              m.baseline(size),
              List.of(new Run(label, Face.SEMIBOLD, size, live ? ChatTheme.TEXT : ChatTheme.FAINT)),
              2));
      // Only live buttons are clickable; dead ones are drawn flat with no hit.
      if (live) {
        out.hit(new Laid.Hit(x, y, x + w, y + h, ACTION_BASE + i));
      }
      x += w + BUTTON_GAP;
    }
    // The bottom of the last row; earlier rows lie above it.
    return y + h;
  }

  public List<ChatSelection.Span> spans() {
    return spans;
  }

  /** The text an entry's lines came from — null for answered questions. */
  private static @Nullable String source(ChatEntry e) {
    return switch (e.role()) {
      case PLAYER, ASSISTANT, SYSTEM, ERROR -> e.text();
      case COMMAND -> e.text();
      case QUESTION -> null;
    };
  }

  /** Y offset of the assistant reply carrying this message id, or -1. */
  public int topOf(String messageId) {
    // Returns -1 when no laid reply carries that id.
    return replyTops.getOrDefault(messageId, -1);
  }

  /** The message whose progress disclosure button sits under {@code (x, y)}, or null. */
  public @Nullable String progressToggleAt(double x, double y) {
    for (Toggle t : toggles) {
      if (t.hit().contains(x, y)) {
        return t.messageId();
      }
    }
    return null;
  }

  /** The message whose "show now" button sits under {@code (x, y)}, or null. */
  public @Nullable String showNowAt(double x, double y) {
    for (Toggle t : showNowHits) {
      if (t.hit().contains(x, y)) {
        return t.messageId();
      }
    }
    return null;
  }

  /** Laid-tree coordinates of {@code messageId}'s "show now" button, or null. */
  public Laid.@Nullable Hit showNowOf(String messageId) {
    for (Toggle t : showNowHits) {
      if (t.messageId().equals(messageId)) {
        return t.hit();
      }
    }
    return null;
  }

  /** Laid-tree coordinates of {@code messageId}'s progress disclosure button, or null if none. */
  public Laid.@Nullable Hit progressToggleOf(String messageId) {
    for (Toggle t : toggles) {
      if (t.messageId().equals(messageId)) {
        return t.hit();
      }
    }
    return null;
  }

  /** What a reply's progress rows render from, as part of the cache key. */
  private static @Nullable String progressKey(@Nullable ReplyProgress p) {
    if (p == null) {
      return null;
    }
    // Version, expanded and show-now availability all change the rows or hits, so each is part of
    // the key.
    StringBuilder sb = new StringBuilder().append(p.version()).append('|').append(p.expanded()).append('|').append(p.showNowAvailable());
    if (p.showNowAvailable()) {
      sb.append('|').append(Tr.of(SHOW_NOW_KEY).resolve());
    } // a locale switch changes the label's width
    // Only the label actually shown on the fold line is keyed: the summary once finished, else the
    // folded count.
    if (p.finished()) {
      sb.append('|').append(p.summary());
    } else if (p.folded() > 0) { // it is also the in-flight label — change it and the row re-lays
      sb.append('|').append(moreSteps(p.folded()));
    }
    for (ReplyProgress.Line l : p.shownLines()) {
      sb.append('|').append(l.text().resolve());
      if (l.reason() != null) {
        sb.append('|').append(l.reason().resolve());
      }
    }
    return sb.toString();
  }

  /** Vertical gap before an entry of {@code role} following one of {@code prev}. */
  static int gapBefore(ChatEntry.Role prev, ChatEntry.Role role, TextMetrics m, FontSize fs) {
    int line = m.lineHeight(fs.body());
    boolean prevSmall =
        prev == ChatEntry.Role.SYSTEM
            || prev == ChatEntry.Role.ERROR
            || prev == ChatEntry.Role.QUESTION
            || prev == ChatEntry.Role.COMMAND; // commands and their outcomes stack as a run
    boolean small =
        role == ChatEntry.Role.SYSTEM
            || role == ChatEntry.Role.ERROR
            || role == ChatEntry.Role.QUESTION;
    // Worked numbers with a body line height of 18: an outcome under its command is 1 px below it,
    // a run of small entries is max(3, 6) = 6 apart, and other pairs are max(6, 18) = 18 apart.
    if (prev == ChatEntry.Role.COMMAND && small) {
      return 1; // an outcome follows the command it reports, flush against it
    }
    // COMMAND counts as small on the leading side only. A command after a note joins the tight
    // run, but a note after a command is handled by the 1 px rule above.
    if (prevSmall && (small || role == ChatEntry.Role.COMMAND)) {
      return Math.max(3, line / 3);
    }
    return Math.max(6, line);
  }

  /** Lays out one entry according to its role, then its action buttons. */
  private static Laid entry(ChatEntry e, int width, FontSize fs, TextMetrics m) {
    Laid out = new Laid();
    int y =
        switch (e.role()) {
          case PLAYER -> player(out, e.text(), width, fs, m);
          case ASSISTANT -> assistant(out, e, width, fs, m);
          case SYSTEM -> MarkdownRenderer.text(out, system(e, fs.small()), 0, 0, width, fs.small(), m);
          case ERROR ->
              MarkdownRenderer.text(
                  out,
                  List.of(new Run(e.text(), Face.REGULAR, fs.small(), -38050)),
                  0, 0, width, fs.small(), m);
          case COMMAND ->
              MarkdownRenderer.text(
                  out,
                  List.of(
                      new Run(PROMPT, Face.MONO, fs.small(), ChatTheme.ACCENT),
                      new Run(e.text(), Face.MONO, fs.small(), ChatTheme.MUTED)),
                  0, 0, width, fs.small(), m);
          case QUESTION -> answered(out, Objects.requireNonNull(e.question()), width, fs, m);
        };
    // An action row sits under the body, whatever the entry's role.
    if (!e.actions().isEmpty()) {
      y = buttons(out, e, y, width, fs, m);
    }
    out.setHeight(y);
    return out;
  }

  /** A SYSTEM note's runs: an icon for done and failed notes, plain muted text otherwise. */
  private static List<Run> system(ChatEntry e, int size) {
    return switch (e.tone()) {
      case MUTED -> List.of(new Run(e.text(), Face.REGULAR, size, ChatTheme.MUTED));
      case DONE ->
          List.of(
              new Run(ICON_DONE + " ", Face.REGULAR, size, ChatTheme.PROGRESS_OK),
              new Run(e.text(), Face.REGULAR, size, ChatTheme.TEXT));
      case FAILED ->
          List.of(
              new Run(ICON_FAILED + " ", Face.REGULAR, size, -38050),
              new Run(e.text(), Face.REGULAR, size, ChatTheme.TEXT));
    };
  }

  /** A command's follow-up note, shifted in under it. */
  private static Laid indentedEntry(ChatEntry e, int width, FontSize fs, TextMetrics m) {
    // The inner width never goes below 20, so a very narrow region still gets a usable wrap width.
    Laid inner = entry(e, Math.max(20, width - COMMAND_INDENT), fs, m);
    Laid out = new Laid();
    out.append(inner, COMMAND_INDENT, 0);
    out.setHeight(inner.height());
    return out;
  }

  /** Markdown text inside the bubble's padding. */
  private static int player(Laid out, String text, int width, FontSize fs, TextMetrics m) {
    Laid inner =
        MarkdownRenderer.layout(
            Markdown.parse(text, false), Math.max(20, width - 2 * BOX_PAD_X), fs, m, -1);
    // An empty message still gets a bubble one body line tall.
    int h = Math.max(inner.height(), m.lineHeight(fs.body()));
    int boxH = h + 2 * BOX_PAD_Y;
    MarkdownRenderer.rect(out, 0, 0, width, boxH, ChatTheme.PLAYER_BOX);
    out.append(inner, BOX_PAD_X, BOX_PAD_Y);
    return boxH;
  }

  /** "◆ Architect" — the name line shared by replies and the waiting bubble. */
  private static int nameLine(Laid out, int y, FontSize fs, TextMetrics m) {
    int size = fs.small();
    out.add(
        new Laid.Text(
            0,
            y,
            m.lineHeight(size),
            m.baseline(size),
            List.of(
                new Run(DIAMOND + " ", Face.REGULAR, size, ChatTheme.ACCENT),
                new Run("Architect", Face.SEMIBOLD, size, ChatTheme.MUTED)),
            2));
    return y + m.lineHeight(size) + 2;
  }

  private static int assistant(
      Laid out, ChatEntry e, int width, FontSize fs, TextMetrics m) {
    int y = nameLine(out, 0, fs, m);
    String text = e.text();
    ReplyProgress progress = e.progress();
    boolean hasLines = progress != null && !progress.lines().isEmpty();
    if (text.isBlank()) {
      // A blank reply shows "…" only while streaming and when nothing else is on show. Once
      // progress lines or a marker exist, they stand in for it.
      if (e.streaming() && !hasLines && e.marker() == null) {
        y = MarkdownRenderer.text(out, List.of(new Run("…", Face.REGULAR, fs.body(), ChatTheme.MUTED)), 0, y, width, fs.body(), m);
      }
    } else {
      Laid body = MarkdownRenderer.layout(text, e.streaming(), width, fs, m);
      out.append(body, 0, y);
      y += body.height();
    }
    // Progress follows the reply text it belongs to.
    if (hasLines) {
      // The 3 px gap only applies when reply text sits above the progress rows.
      y = progress(out, progress, y + (text.isBlank() ? 0 : 3), width, fs, m);
    }
    if (e.marker() != null) {
      y += 2;
      y =
          MarkdownRenderer.text(
              out,
              List.of(new Run(e.marker().resolve(), Face.ITALIC, fs.small(), ChatTheme.MUTED)),
              0, y, width, fs.small(), m);
    }
    return y;
  }

  /**
   * What an agent did this turn, in small type. A fold line leads when the run has finished or
   * steps are folded away; once finished and collapsed, that line is the whole row. Each shown
   * step gets one row with its state icon, text and optional reason.
   */
  static int progress(Laid out, ReplyProgress p, int y, int width, FontSize fs, TextMetrics m) {
    int size = fs.small();
    // The fold line reads the summary once finished, "n more steps" while steps are folded away,
    // and is absent otherwise.
    String toggle = p.finished() ? p.summary() : p.folded() > 0 ? moreSteps(p.folded()) : null;
    if (toggle != null) {
      int top = y;
      y =
          MarkdownRenderer.text(
              out,
              List.of(
                  new Run((p.expanded() ? EXPANDED : COLLAPSED) + " ", Face.REGULAR, size, ChatTheme.FAINT),
                  new Run(toggle, Face.REGULAR, size, ChatTheme.MUTED)),
              0, y, width, size, m);
      // The hit covers the full width and every wrapped line of the fold text.
      out.hit(new Laid.Hit(0, top, width, y, PROGRESS_TOGGLE));
      if (p.finished() && !p.expanded()) {
        return y; // the summary stands alone — its detail is a click-through
      }
      y += 1;
    }
    // Step text is indented by the width of the done icon plus a space. Every icon shares that
    // column.
    int indent = (int) Math.ceil(m.width(ICON_DONE + " ", Face.REGULAR, size));
    int lh = m.lineHeight(size);
    for (ReplyProgress.Line l : p.shownLines()) {
      if (l.note()) { // a note line — prose, not a step
        y =
            MarkdownRenderer.text(
                out,
                List.of(new Run(l.text().resolve(), Face.ITALIC, size, ChatTheme.MUTED)),
                indent, y, Math.max(20, width - indent), size, m) + 1;
        continue;
      }
      boolean retried = p.retried(l);
      String icon =
          retried
              ? ICON_RETRY
              : switch (l.state()) {
                case RUNNING -> ICON_RUNNING;
                case DONE -> ICON_DONE;
                case FAILED -> ICON_FAILED;
              };
      int color =
          retried
              ? ChatTheme.FAINT
              : switch (l.state()) {
                case RUNNING -> ChatTheme.FAINT;
                case DONE -> ChatTheme.PROGRESS_OK;
                case FAILED -> -38050;
              };
      // A finished step that reported a verdict shows the verdict's badge instead.
      String badge = badgeIcon(l);
      // Badges replace the icon only on DONE steps, and there they also override the retry icon.
      if (badge != null && l.state() == ReplyProgress.State.DONE) {
        icon = badge;
        color = badgeColor(l);
      }
      out.add(
          new Laid.Text(
              0, y, lh, m.baseline(size), List.of(new Run(icon, Face.REGULAR, size, color))));
      List<Run> runs = new ArrayList<>();
      runs.add(
          new Run(
              l.text().resolve() + (l.state() == ReplyProgress.State.RUNNING ? "…" : ""),
              Face.REGULAR,
              size,
              ChatTheme.MUTED));
      // A retried step shows the retry reason in place of its own. That reason switches to "fixed"
      // once the run has finished.
      Tr reason = retried ? Tr.of(p.finished() ? RETRY_FIXED : RETRY_RUNNING) : l.reason();
      if (reason != null) {
        runs.add(new Run(" · " + reason.resolve(), Face.REGULAR, size, ChatTheme.FAINT));
      }
      y =
          MarkdownRenderer.text(out, runs, indent, y, Math.max(20, width - indent), size, m)
              + 1;
      // The "show now" button sits under the step it applies to.
      if (p.showNowOn(l)) {
        // The button is placed after the row's +1 gap and adds its own 1 px below.
        y = showNowButton(out, indent, y, size, m);
      }
    }
    return y;
  }

  /** The "show now" button under a step row; returns the y below it. */
  private static int showNowButton(Laid out, int x, int y, int size, TextMetrics m) {
    String label = Tr.of(SHOW_NOW_KEY).resolve();
    int h = m.lineHeight(size) + 2 * BUTTON_PAD_Y;
    int w = (int) Math.ceil(m.width(label, Face.SEMIBOLD, size)) + 2 * BUTTON_PAD_X;
    BrandButtonStyle st =
        BrandButtonStyle.of(BrandButtonStyle.Variant.SECONDARY, true, false, false, false);
    MarkdownRenderer.block(out, x, y, x + w, y + h, st.face(), st.shadow());
    out.add(
        new Laid.Text(
            x + BUTTON_PAD_X,
            y + BUTTON_PAD_Y,
            m.lineHeight(size),
            m.baseline(size),
            List.of(new Run(label, Face.SEMIBOLD, size, ChatTheme.TEXT)),
            2));
    out.hit(new Laid.Hit(x, y, x + w, y + h, SHOW_NOW));
    return y + h + 1;
  }

  /** The finished icon for a farm step that reported a verdict, or null otherwise. */
  static @Nullable String badgeIcon(ReplyProgress.Line l) {
    return switch (l.text().key()) {
      case "architect.progress.farm_badge_verified" -> ICON_DONE;
      case "architect.progress.farm_badge_partly" -> ICON_RETRY;
      case "architect.progress.farm_badge_not_working" -> ICON_FAILED;
      case "architect.progress.farm_badge_untested" -> ICON_RUNNING;
      default -> null;
    };
  }

  private static int badgeColor(ReplyProgress.Line l) {
    return switch (l.text().key()) {
      case "architect.progress.farm_badge_verified" -> ChatTheme.PROGRESS_OK;
      case "architect.progress.farm_badge_not_working" -> -38050;
      default -> ChatTheme.FAINT;
    };
  }

  /** The fold line's "n more steps" label, singular for one. */
  static String moreSteps(int n) {
    return n == 1
        ? Tr.of("architect.progress.more_step_one").resolve()
        : Tr.of("architect.progress.more_steps", n).resolve();
  }

  /** An answered question as a transcript note: what was asked, then the answer. */
  private static int answered(
      Laid out, Question q, int width, FontSize fs, TextMetrics m) {
    int size = fs.small();
    int y = 0;
    Question.Details d = q.details();
    if (d != null) {
      y = PinnedQuestionCard.details(out, d, 0, width, size, size, ChatTheme.MUTED, ChatTheme.MUTED, m) + 2;
    }
    List<Question.Answer> answers = q.answers();
    if (!answers.isEmpty()) {
      for (int i = 0; i < answers.size(); i++) {
        // Pages are indexed by answer position, so there must be at least as many pages as
        // answers.
        Question.Page page = q.pages().get(i);
        y =
            MarkdownRenderer.text(
                    out,
                    List.of(
                        new Run(DIAMOND + " ", Face.REGULAR, size, ChatTheme.ACCENT),
                        new Run(page.header() + " ", Face.REGULAR, size, ChatTheme.MUTED),
                        new Run(ARROW, Face.REGULAR, size, ChatTheme.MUTED),
                        answerRun(page, answers.get(i), size)),
                    0, y, width, size, m)
                + 1;
      }
      // Drops the 1 px gap added after the last answer row.
      return y - 1;
    }
    // Paged questions show their headers; a plain question shows its text.
    y =
        !q.pages().isEmpty()
            ? MarkdownRenderer.text(
                out,
                List.of(
                    new Run(DIAMOND + " ", Face.REGULAR, size, ChatTheme.ACCENT),
                    new Run(
                        q.pages().stream().map(Question.Page::header).collect(Collectors.joining(" · ")),
                        Face.REGULAR,
                        size,
                        ChatTheme.MUTED)),
                0, y, width, size, m)
            : MarkdownRenderer.text(
                out,
                List.of(
                    new Run(DIAMOND + " ", Face.REGULAR, size, ChatTheme.ACCENT),
                    new Run(q.text(), Face.REGULAR, size, ChatTheme.MUTED)),
                0, y, width, size, m);
    Run answer =
        switch (q.state()) {
          // choice indexes the question's options; it must be in range for a CHOSEN question.
          case CHOSEN -> new Run(q.options().get(q.choice()).label(), Face.SEMIBOLD, size, -1);
          case OTHER ->
              new Run(Objects.requireNonNullElse(q.otherText(), ""), Face.REGULAR, size, -1);
          case CANCELLED ->
              new Run(Tr.of("architect.ask.cancelled").resolve(), Face.ITALIC, size, ChatTheme.MUTED);
          case PENDING -> new Run("", Face.REGULAR, size, ChatTheme.MUTED);
        };
    List<Run> runs =
        new ArrayList<>(List.of(new Run(ARROW, Face.REGULAR, size, ChatTheme.MUTED), answer));
    // The "don't ask again" note is never shown on a cancelled question.
    if (q.dontAskAgain() && q.state() != Question.State.CANCELLED) {
      runs.add(new Run(" · " + Tr.of("architect.ask.plan.dont_ask").resolve(), Face.REGULAR, size, ChatTheme.MUTED));
    }
    // A 1 px gap between the question and its answer line.
    return MarkdownRenderer.text(out, runs, 0, y + 1, width, size, m);
  }

  /** The run for one finished page's answer. */
  private static Run answerRun(Question.Page page, Question.Answer a, int size) {
    // Free text wins over any chosen options.
    if (a.otherText() != null) {
      return new Run(a.otherText(), Face.REGULAR, size, -1);
    }
    // An empty choices list means a single pick given by choice; otherwise the labels are joined
    // with commas.
    String label =
        a.choices().isEmpty()
            ? page.options().get(a.choice()).label()
            : a.choices().stream()
                .map(c -> page.options().get(c).label())
                .collect(Collectors.joining(", "));
    return new Run(label, Face.SEMIBOLD, size, -1);
  }

  /**
   * A clickable spot in laid-tree coordinates and the message it acts on.
   */
  private record Toggle(Laid.Hit hit, String messageId) {}

  /** A laid action button and its meaning, in the laid tree's own coordinates. */
  public record ActionHit(Laid.Hit hit, ChatEntry.Action action) {}

  private record Cached(Key key, Laid laid) {}
}
