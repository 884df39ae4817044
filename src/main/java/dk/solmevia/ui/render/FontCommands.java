package dk.solmevia.ui.render;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;

import java.util.Arrays;

/**
 * {@code /font}: shows or sets the chat font size.
 */
public final class FontCommands {
    private FontCommands() {}

    public static final String NAME = "font";

    /** What the font command reads and changes. */
    public interface Host {
        FontSize fontSize();

        /** Switch the chat font size. */
        void changeFontSize(FontSize size);
    }

    public static void register(SlashCommands commands, Host host) {
        // The completions come from the FontSize ids. A new constant also needs a case in
        // sizeName, because the switch expression there must be exhaustive.
        commands.register(NAME, (ctx, args) -> run(ctx, host, args),
                SlashCommands.ArgSpec.choices(Arrays.stream(FontSize.values())
                        .map(FontSize::id).toList()));
    }

    /** {@code /font} shows the current size; {@code /font small|medium|large} sets it. */
    static void run(CommandContext ctx, Host host, String args) {
        if (args.isBlank()) {
            ctx.showSystemMessage(Tr.of("architect.font.current", sizeName(host.fontSize())));
            return;
        }
        // Parsing trims whitespace and ignores case, so "Large " is accepted.
        FontSize s = FontSize.parse(args);
        if (s == null) {
            ctx.showSystemMessage(Tr.of("architect.font.usage"));
            return;
        }
        // The size is applied before the confirmation is shown.
        host.changeFontSize(s);
        ctx.showSystemMessage(Tr.of("architect.font.changed", sizeName(s)));
    }

    public static Tr sizeName(FontSize s) {
        return Tr.of(switch (s) {
            case SMALL -> "architect.font.size.small";
            case MEDIUM -> "architect.font.size.medium";
            case LARGE -> "architect.font.size.large";
        });
    }
}
