package dk.solmevia.permissions;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The {@code permissions} command: inspect the gate modes and set one.
 */
public final class PermissionCommands {

  public static final String NAME = "permissions";

  private PermissionCommands() {
  }

  public static void register(SlashCommands commands, Permissions permissions) {
    // Suggestions are every category paired with ask and with allow, which gives eight entries.
    List<String> values = new ArrayList<>();
    for (PermissionCategory c : PermissionCategory.values()) {
      values.add(c.id + " " + Permissions.Mode.ALLOW.id());
      values.add(c.id + " " + Permissions.Mode.ASK.id());
    }
    // Immutable copy captured by the suggestion supplier.
    List<String> fixed = List.copyOf(values);
    commands.register(
        NAME,
        (ctx, args) -> run(ctx, permissions, args),
        // Only ask and allow are suggested.
        new SlashCommands.ArgSpec("<category> ask|allow", () -> fixed));
  }

  /** No args shows the status of all categories; one shows a category; two set its mode. */
  static void run(CommandContext ctx, Permissions p, String args) {
    // Blank input gives zero words. Otherwise the input is split on runs of whitespace, so extra
    // spaces are ignored.
    String[] words = args.strip().isEmpty() ? new String[0] : args.strip().split("\\s+");
    if (words.length == 0) {
      ctx.showSystemMessage(status(p));
      return;
    }
    PermissionCategory c = PermissionCategory.byId(words[0]);
    if (c == null) {
      ctx.showSystemMessage(Tr.of("architect.permissions.unknown", words[0], categoryList()));
      return;
    }
    if (words.length == 1) {
      ctx.showSystemMessage(line(p, c));
      return;
    }
    // More than two words leaves the mode null, which shows the usage message.
    Permissions.Mode m = words.length == 2 ? Permissions.Mode.byId(words[1]) : null;
    if (m == null) {
      ctx.showSystemMessage(Tr.of("architect.permissions.usage", categoryList()));
      return;
    }
    // Already set: state the fact, do not claim the action. A session grant
    // over an ask mode is not already-set: setting ask again must still clear it.
    if (p.mode(c) == m && !p.allowedForSession(c)) {
      ctx.showSystemMessage(Tr.of("architect.permissions.already", label(c), modeLabel(m)));
      return;
    }
    // Setting the mode also applies when the mode is unchanged but a session grant was active, as
    // checked above.
    p.set(c, m);
    // Report how the category now behaves.
    ctx.showSystemMessage(Tr.of(m == Permissions.Mode.ASK
        ? "architect.permissions.set.ask"
        : "architect.permissions.set.allow", label(c)));
  }

  static Tr status(Permissions p) {
    List<Tr> lines = new ArrayList<>();
    lines.add(Tr.of("architect.permissions.title"));
    for (PermissionCategory c : PermissionCategory.values()) {
      lines.add(line(p, c));
    }
    lines.add(Tr.of("architect.permissions.hint"));
    return Tr.lines(lines);
  }

  private static Tr line(Permissions p, PermissionCategory c) {
    // An ask category with a session grant is shown as the session mode rather than as ask.
    Tr mode =
        p.mode(c) == Permissions.Mode.ASK && p.allowedForSession(c)
            ? Tr.of("architect.permissions.mode.session")
            : modeLabel(p.mode(c));
    return Tr.of("architect.permissions.line", label(c), c.id, mode);
  }

  /** Translated display name of a category. */
  public static Tr label(PermissionCategory c) {
    // The translation key uses key(), so ghost-updates is looked up as ghost_updates.
    return Tr.of("architect.permissions.category." + c.key());
  }

  static Tr modeLabel(Permissions.Mode m) {
    return Tr.of("architect.permissions.mode." + m.id());
  }

  /** The category ids, comma-separated. */
  static String categoryList() {
    return Stream.of(PermissionCategory.values())
        .map(c -> c.id)
        .collect(Collectors.joining(", "));
  }
}
