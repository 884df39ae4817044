package dk.solmevia.ui;

import dk.solmevia.ArchitectSession;
import dk.solmevia.compat.Toasts;
import dk.solmevia.config.ArchitectConfig;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * After an in-world join, tells the player which key opens the Architect window. The key is
 * rebindable, so the message names the bound key rather than hard-coding one.
 *
 * <p>Lives under {@code ui/} (client-only) because it touches {@code Minecraft} / key bindings; the
 * actual show decision is the pure {@link #shouldShow} so it can be tested without the client.
 */
public final class OpenKeyHint {

    /** Translation key; an args-bearing key so the bound key name is filled in at show time. */
    public static final String KEY = "architect.hint.open_key";

    /** ~2 s at 20 ticks/s — give the screen/HUD time to settle before adding the message. */
    private static final int DELAY_TICKS = 40;

    /** One slot for the hint toast: re-showing it replaces the previous one. */
    public static final Toasts.Id TOAST_ID = new Toasts.Id(60_000);

    /**
     * -1 means disarmed. JOIN arms it with DELAY_TICKS.
     */
    private static int countdown = -1;

    /** The rendered hint line of the last {@link #show}, for tests/debug. {@code null} until it shows. */
    private static @Nullable String lastShown;

    /** Whether the hint toast is on screen. */
    private static boolean toastUp;

    private OpenKeyHint() {
    }

    /**
     * Pure show decision. Show the hint when it has not been shown yet, or again while a login is
     * still required ({@code needsLogin}) and no world has ever logged in ({@code loggedInOnce}).
     */
    public static boolean shouldShow(boolean hintShown, boolean loggedInOnce, boolean needsLogin) {
        // && binds before ||. Example: hint already shown, never logged in, login still needed
        // gives false || (true && true), so it shows again.
        return !hintShown || needsLogin && !loggedInOnce;
    }

    /** Registers the join countdown and tick hook for the given open-window key. */
    public static void install(KeyMapping openKey, ArchitectConfig config, Path configFile, ArchitectSession session) {
        // Arm the countdown on join (clientside Fabric event — NOT a custom payload, so no
        // PayloadTypeRegistry registration is needed). DISCONNECT disarms it and takes the toast down.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> countdown = DELAY_TICKS);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            countdown = -1;
            hideToast(client);
        });

        ClientTickEvents.END_CLIENT_TICK.register((client) -> {
            // Take the hint down as soon as the window opens.
            if (toastUp && (client.gui.screen() instanceof ArchitectScreen
                || client.gui.screen() instanceof CardScreen)) {
                hideToast(client);
            }
            // While the player or level is missing the countdown pauses rather than running down.
            if (countdown < 0 || client.player == null || client.level == null) return;
            // Decremented before the test, so starting from 40 it fires on the 40th tick with a
            // player and level present.
            if (--countdown > 0) return;
            // Disarmed before acting, so it fires once per join.
            countdown = -1;
            boolean needsLogin = session.access().needsLogin();
            boolean dirty = false;
            // Record a completed login before deciding, so the decision sees it.
            if (!needsLogin && !config.loggedInOnce) {
                config.loggedInOnce = true;
                dirty = true;
            }
            if (shouldShow(config.openKeyHintShown, config.loggedInOnce, needsLogin)) {
                show(client, openKey);
                // Set even on a repeat showing. Later repeats depend only on needsLogin and
                // loggedInOnce.
                config.openKeyHintShown = true;
                dirty = true;
            }
            // Both changes go out in one save.
            if (dirty) config.save(configFile);
        });
    }

    private static void show(Minecraft client, KeyMapping openKey) {
        var key = openKey.getTranslatedKeyMessage().copy().withStyle(ChatFormatting.YELLOW);
        Component line = Component.translatable(KEY, key);
        // A client-side informational line (NOT addToChat = no signing).
        client.gui.hud.getChat().addClientSystemMessage(line);
        lastShown = line.getString();
        // And a toast; the chat line stays as the durable copy.
        Toasts.show(client, TOAST_ID, Component.literal("Architect"), line);
        toastUp = true;
    }

    /** Hides the hint toast if it is up. */
    private static void hideToast(Minecraft client) {
        if (toastUp) {
            // Cleared first, so the toast is hidden at most once however many paths call this.
            toastUp = false;
            Toasts.hide(client, TOAST_ID);
        }
    }

    /** The last rendered hint line, or {@code null} if it has not been shown. For tests/debug. */
    public static @Nullable String lastShown() {
        return lastShown;
    }
}
