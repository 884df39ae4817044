package dk.solmevia.markers;

import com.google.gson.JsonObject;

import dk.solmevia.ArchitectSession;
import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.i18n.Tr;
import dk.solmevia.settings.SettingsService;
import dk.solmevia.tools.ToolRegistry;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The marker feature's single wiring point.
 *
 * <p>What marking needs, and where it lives:
 * <ul>
 *   <li><b>Tool</b>{@code mark_blocks} — {@link #install}, registered into the
 *       shared {@link ToolRegistry}.</li>
 *   <li><b>Commands</b>{@code /unmark} and {@code /markopacity} — {@link #install},
 *       registered into the shared {@link SlashCommands}; an existing
 *       {@code /new} is wrapped so it also clears the marks.</li>
 *   <li><b>World tracking</b> — the Fabric {@code END_CLIENT_TICK} callback in
 *       {@link #install}, which hands the current level to {@link Markers}.</li>
 *   <li><b>The in-world marks and the highlight outline</b> —
 *       {@link MarkerRenderer}, installed from {@link #install}.</li>
 * </ul>
 *
 * <p>Other code reaches the installed {@link Markers} through {@link #markers()}.
 */
public final class MarkerFeature {
    public static final String TOOL = "mark_blocks";
    public static final String COMMAND = "unmark";

    /** The installed marks, or {@code null} before {@link #install} has run. */
    private static @Nullable Markers markers;

    private MarkerFeature() {
    }

    /**
     * The installed marks, or {@code null} before {@link #install} has run.
     */
    public static @Nullable Markers markers() {
        return markers;
    }

    /** Wires the feature once for the client session. */
    public static void install(ArchitectSession s, ArchitectConfig config, Path configFile) {
        // The overload takes the world and the notice sink as parameters; here they are bound to
        // the live client.
        Markers m = install(s.commands(), s.tools(), MarkerFeature::currentLevel, MarkerFeature::actionBar);
        // Seed from the config and persist as it changes. /markopacity goes
        // through the same setter, so every change is saved the same way.
        m.setOpacity(config.markingOpacity);
        // This listener is registered after the seed above, so seeding from the config cannot
        // reach it or write the file.
        m.onOpacityChanged(percent -> {
            config.markingOpacity = percent;
            config.save(configFile);
        });
        opacityCommand(s.commands(), m);
        // The settings page shows the opacity of this same instance.
        s.settingsService().bind(SettingsService.Option.MARK_OPACITY, () -> Integer.toString(m.opacity()));
        // Runs at the end of every client tick. client.level is passed even when it is null, as it
        // is between worlds.
        ClientTickEvents.END_CLIENT_TICK.register(client -> m.onWorld(client.level));
        MarkerRenderer.install(m);
    }

    /**
     * Registers the marking tool and the {@code /unmark} command against the
     * given world supplier (null meaning "no world") and notice sink, and
     * wraps {@code /new} if present. Returns the new marks.
     */
    static Markers install(SlashCommands commands, ToolRegistry tools,
                           Supplier<@Nullable Object> world, Consumer<Tr> hint) {
        Markers m = new Markers();
        // Each call replaces the published instance, so markers() returns the most recent one.
        markers = m;
        tools.register(TOOL, (args) -> {
            Object level = world.get();
            // With no player, currentLevel reports no world even if a level is loaded, so the tool
            // fails instead of marking.
            if (level == null) {
                throw new IllegalStateException("The player is not in a world right now.");
            }
            JsonObject out = m.mark(args, level);
            // The result from mark must carry a numeric "marked" member.
            long marked = out.get("marked").getAsLong();
            if (marked > 0) {
                hint.accept(hint(marked));
            }
            return out;
        });
        commands.register(COMMAND, (ctx, args) -> unmark(m, ctx), SlashCommands.ArgSpec.NONE);
        // /new also clears the marks.
        SlashCommands.Handler fresh = commands.handler("new");
        // Only a /new registered before this call is wrapped; if there is none, starting fresh
        // leaves the marks in place. The original handler runs first, so if it throws, the marks
        // stay.
        if (fresh != null) {
            commands.register("new", (ctx, args) -> {
                fresh.run(ctx, args);
                m.clear();
            });
        }
        return m;
    }

    /**
     * Sets the single highlighted block outline, or clears it with {@code null}.
     */
    public static void setOutline(@Nullable MarkerBox box) {
        MarkerRenderer.outline = box;
    }

    /**
     * {@code /markopacity [percent]}: sets the marking opacity when given a
     * value, then reports the current one.
     */
    static void opacityCommand(SlashCommands commands, Markers m) {
        commands.register("markopacity", (ctx, rawArg) -> {
            // Whitespace and every "%" are dropped, so "50%" and " 50 " both parse. An empty
            // argument only reports the current value.
            String arg = rawArg.strip().replace("%", "");
            if (!arg.isEmpty()) {
                try {
                    // Any integer reaches setOpacity. Only a non-integer gets the error, and then
                    // the report is skipped.
                    m.setOpacity(Integer.parseInt(arg));
                } catch (NumberFormatException ex) {
                    ctx.showSystemMessage(Tr.of("architect.markers.opacity_bad", 20, 100));
                    return;
                }
            }
            ctx.showSystemMessage(Tr.of("architect.markers.opacity_set", m.opacity()));
        }, SlashCommands.ArgSpec.choices(Markers.OPACITY_STEPS.stream().map(String::valueOf).toList()));
    }

    /**
     * The short notice shown after a selector marks at least one block.
     */
    static Tr hint(long blocks) {
        return Tr.of("architect.markers.hint", MarkerStrip.count(blocks));
    }

    /** {@code /unmark}: drop every mark and echo whether there was any. */
    static void unmark(Markers m, CommandContext ctx) {
        // clear() returning true means there were marks to drop.
        ctx.showSystemMessage(m.clear() ? Tr.of("architect.markers.removed") : Tr.of("architect.markers.none"));
    }

    private static void actionBar(Tr text) {
        // With no player, the notice is dropped.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.sendOverlayMessage(Component.literal(text.resolve()));
        }
    }

    private static @Nullable Object currentLevel() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.level;
    }
}
