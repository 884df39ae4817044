package dk.solmevia.permissions;

import dk.solmevia.ArchitectSession;
import dk.solmevia.settings.SettingsService;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * The permissions feature assembled: builds the {@link Permissions}, registers
 * its commands, installs the gate that asks before a permission-bearing tool
 * runs, and binds each category to the settings option that shows its mode.
 */
public final class PermissionsFeature {

    private PermissionsFeature() {}

    /**
     * Assembles the feature.
     * <ul>
     *   <li>{@code saved} — the previously saved modes, if any;</li>
     *   <li>{@code saver} — receives the modes whenever one changes;</li>
     *   <li>{@code buildHasGhost} — whether ghost updates currently apply,
     *       asked afresh on every check.</li>
     * </ul>
     *
     * @return the shared permission state.
     */
    public static Permissions install(ArchitectSession session, @Nullable Map<String, String> saved,
                                      Consumer<Map<String, String>> saver,
                                      BooleanSupplier buildHasGhost) {
        Permissions p = new Permissions(saved, saver);

        // The commands share this instance, so a mode changed by command takes effect at the
        // gate's next check.
        PermissionCommands.register(session.commands(), p);

        // Whether a category applies is read live from the session.
        session.tools().setGate(new PermissionGate(
                p,
                q -> session.ask().ask(q),
                c -> switch (c) {
                    // Read at every check: with screenshots switched off, the category does not
                    // apply and the gate lets the call through unasked.
                    case SCREENSHOTS -> session.settings().screenshots();
                    case GHOST_UPDATES -> buildHasGhost.getAsBoolean();
                    // These two always apply, so only their mode and session grant decide.
                    case LARGE_READS, EXPORTS -> true;
                },
                session::sendToolWaiting));

        // Each option reads the mode as it stands when shown.
        SettingsService s = session.settingsService();
        // Each option gets a supplier rather than a value, so a later change shows the next time
        // the option is read.
        for (PermissionCategory c : PermissionCategory.values()) s.bind(option(c), () -> p.mode(c).id());

        return p;
    }

    /** The settings option a category's mode is shown on. */
    public static SettingsService.Option option(PermissionCategory c) {
        return switch (c) {
            case LARGE_READS -> SettingsService.Option.PERM_LARGE_READS;
            case EXPORTS -> SettingsService.Option.PERM_EXPORTS;
            case SCREENSHOTS -> SettingsService.Option.PERM_SCREENSHOTS;
            case GHOST_UPDATES -> SettingsService.Option.PERM_GHOST_UPDATES;
        };
    }
}
