package dk.solmevia.settings;

import dk.solmevia.ArchitectSession;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;
import dk.solmevia.provider.ProviderFeature;

import org.jspecify.annotations.Nullable;

/**
 * The soft spend-cap guidance: when a bring-your-own-key player moves up to "master" (the large
 * tier), point them at their own provider's account limits. Non-blocking; nothing here enforces
 * a cap.
 */
public final class ByokLargeWarning {

    static final String LARGE = "master";
    static final String ANTHROPIC_LIMITS = "console.anthropic.com/settings/limits";
    static final String OPENAI_LIMITS = "platform.openai.com/settings/organization/limits";

    private ByokLargeWarning() {}

    /** True when this model change is a bring-your-own-key move into the master tier. */
    static boolean shouldWarn(@Nullable String provider, @Nullable String oldTier, @Nullable String newTier) {
        // Only these two provider ids count as bring-your-own-key. A null or any other provider
        // never gets the tip.
        boolean byok = "own-key".equals(provider) || "own-openai".equals(provider);
        // The tip appears only on entering the master tier. Staying in master shows nothing, and a
        // null old tier followed by master does warn.
        return byok && LARGE.equals(newTier) && !LARGE.equals(oldTier);
    }

    /**
     * The tip for the (possibly unknown) provider: a link to its own limits page, or both pages
     * when the provider is unknown.
     */
    static Tr notice(@Nullable String provider) {
        // Each known provider gets its own limits page. An unknown provider gets both pages joined
        // by " / ".
        String where = "own-key".equals(provider) ? ANTHROPIC_LIMITS
                : "own-openai".equals(provider) ? OPENAI_LIMITS
                : ANTHROPIC_LIMITS + " / " + OPENAI_LIMITS;
        return Tr.of("architect.tip.byok_large", where);
    }

    /**
     * Wraps the installed "/model" handler so moving into the master tier with a bring-your-own
     * key shows the limits tip. A no-op when the handler isn't installed.
     */
    public static void install(ArchitectSession session) {
        SlashCommands commands = session.commands();
        SlashCommands.Handler model = commands.handler("model");
        if (model == null) return;
        commands.register("model", (ctx, args) -> {
            // The model is captured before the wrapped handler runs. A rejected or unchanged
            // switch leaves before and after equal, so no tip is shown.
            String before = session.settings().model();
            model.run(ctx, args);
            // The provider is looked up on every call rather than at install time, so it reflects
            // the provider in use at that moment.
            ProviderFeature p = ProviderFeature.installed();
            String provider = p == null ? null : p.provider();
            if (shouldWarn(provider, before, session.settings().model()))
                ctx.showSystemMessage(notice(provider));
        });
    }
}
