package dk.solmevia.ui;

import dk.solmevia.ArchitectSession;
import dk.solmevia.compat.Toasts;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.i18n.Tr;
import dk.solmevia.notify.NotificationCommands;
import dk.solmevia.notify.Notifier;
import dk.solmevia.settings.SettingsService;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Shows Architect's notifications as system toasts — the {@link Notifier}'s wiring to the client.
 * Kept out of {@link ArchitectSession} so the session does not touch the client's toasts and sounds.
 */
public final class NotificationToasts implements Notifier.Sink {

    /** One slot: a newer notice replaces an older one on screen. */
    public static final Toasts.Id ID = new Toasts.Id(8_000);

    private static final String OPEN_KEY = "key.architect.open_terminal";
    /** A quiet, high chime. */
    private static final float VOLUME = 0.25F;
    private static final float PITCH = 1.5F;

    private final Minecraft mc;

    private NotificationToasts(Minecraft mc) {
        this.mc = mc;
    }

    /** Wires the notifier's sink to the client's toasts and sounds. */
    public static void install(ArchitectSession session) {
        // The session reads this each time to know whether the Architect or settings screen is
        // showing.
        session.setTerminalOpen(() -> Minecraft.getInstance().gui.screen() instanceof ArchitectScreen
            || Minecraft.getInstance().gui.screen() instanceof SettingsScreen);
        session.notifier().setSink(new NotificationToasts(Minecraft.getInstance()));
    }

    /**
     * Lets {@code /notifications} change the preferences the notifier reads live, and the save makes
     * a toggle outlive the restart. Kept off {@link dk.solmevia.notify.NotificationCommands} so that
     * it does not learn the config.
     *
     * <p>The settings screen reaches the same two options through the bindings registered here.
     */
    public static void installPreferences(ArchitectSession session, ArchitectConfig config, Path configFile) {
        // Suppliers read the config fields on every call, so a toggle applies at once without
        // reinstalling.
        session.notifier().setPreferences(() -> config.notifications, () -> config.notificationSound);
        NotificationCommands.register(session.commands(), new NotificationCommands.Host() {
            @Override public boolean notifications() { return config.notifications; }

            @Override public boolean sound() { return config.notificationSound; }

            @Override public void changeNotifications(boolean notifications, boolean sound) {
                // Both flags are written before a single save.
                config.notifications = notifications;
                config.notificationSound = sound;
                config.save(configFile);
            }
        });

        SettingsService s = session.settingsService();
        // The settings screen sees each option as the strings "on" or "off".
        s.bind(SettingsService.Option.NOTIFICATIONS, () -> config.notifications ? "on" : "off");
        s.bind(SettingsService.Option.SOUND, () -> config.notificationSound ? "on" : "off");
    }

    @Override public void show(Notifier.Toast t) {
        // The hint is filled with the open key as bound right now. A non-empty preview goes above
        // it on its own line.
        String body = Tr.of(t.hintKey(), keyName()).resolve();
        if (!t.preview().isEmpty()) body = t.preview() + "\n" + body;
        // Always the same ID, so a new notice replaces the one on screen.
        Toasts.show(mc, ID, Component.literal(t.title().resolve()), Component.literal(body));
        if (t.sound()) {
            mc.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), PITCH, VOLUME));
        }
    }

    @Override public void hide() {
        Toasts.hide(mc, ID);
    }

    /** The open-terminal key as the user bound it, or '?' if the mapping is missing. */
    private String keyName() {
        // Searched by mapping name on each show, so a rebind is picked up without a restart.
        for (KeyMapping k : mc.options.keyMappings) {
            if (OPEN_KEY.equals(k.getName())) return k.getTranslatedKeyMessage().getString();
        }
        return "?";
    }
}
