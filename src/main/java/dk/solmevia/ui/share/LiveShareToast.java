package dk.solmevia.ui.share;

import dk.solmevia.compat.Toasts;
import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.LiveShares;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// The toast for an update to a followed live share: a title naming the
/// author, the share and the revision, and a body that either notes the
/// update was applied or names the key that opens the terminal.
public final class LiveShareToast {

    static final Toasts.Id ID = new Toasts.Id(8_000L);
    private static final String OPEN_KEY = "key.architect.open_terminal";

    /// The [title, body] texts of the last toast shown.
    private static String @Nullable [] last;

    private LiveShareToast() {
    }

    public static String @Nullable [] lastShown() {
        return last;
    }

    /// Rendered, internationalised toast content.
    static String[] texts(LiveShares.Followed f, boolean applied, String keyName) {
        String author = f.author() == null
                ? Tr.of("architect.share.ui.author_unknown").resolve()
                : ShareCards.shown(f.author(), 16);
        String title = Tr.of("architect.share.live.toast.title", author,
                ShareCards.shown(f.title(), 40), f.seen()).resolve();
        String body = applied
                ? Tr.of("architect.share.live.toast.applied").resolve()
                : Tr.of("architect.share.live.toast.ask", keyName).resolve();
        return new String[]{title, body};
    }

    static void show(LiveShares.Followed f, boolean applied) {
        Minecraft mc = Minecraft.getInstance();
        // Looked up at show time, so a rebound key is named correctly.
        String[] t = texts(f, applied, keyName(mc));
        last = t;
        Toasts.show(mc, ID, Component.literal(t[0]), Component.literal(t[1]));
    }

    /// The open-terminal binding's current name, from the game's own options
    /// — the toast names the key the user has, not the default.
    private static String keyName(Minecraft mc) {
        for (KeyMapping k : mc.options.keyMappings) {
            // The binding is matched by name in the live options.
            if (OPEN_KEY.equals(k.getName())) {
                return k.getTranslatedKeyMessage().getString();
            }
        }
        // Shown when the binding is not registered.
        return "?";
    }
}
