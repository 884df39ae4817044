/*
 * Installs an error reporter whose on/off check reads the live config flag and whose frames go out
 * through the session, then registers a slash command that sets, saves and reports that flag. It
 * also binds the settings row, which shows the same flag as "on" or "off".
 */
package dk.solmevia.telemetry;

import dk.solmevia.ArchitectSession;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.i18n.Tr;
import dk.solmevia.settings.SettingsService;

import java.nio.file.Path;
import java.util.Locale;

/**
 * The errorreports feature ({@code /architect errorreports on|off|status}) and its settings row.
 */
public final class ErrorReportsFeature {

    public static final String COMMAND = "errorreports";

    private ErrorReportsFeature() {
    }

    public static void install(
            ArchitectSession session,
            ArchitectConfig config,
            Path configFile,
            String loaderVersion
    ) {
        // The enabled supplier reads config.errorReports on every call, so the command's changes
        // apply at once without reinstalling.
        ErrorReporter.install(new ErrorReporter(
                () -> config.errorReports,
                session::sendFrame,
                ErrorReporter.daemonExecutor(),
                loaderVersion,
                ErrorReporter.detectOs(),
                String.valueOf(Runtime.version().feature())));

        session.commands().register(COMMAND, (ctx, args) -> {
            // Input is stripped and lowercased with the root locale, so " ON " matches "on";
            // anything else, including empty input, shows the usage text.
            switch (args.strip().toLowerCase(Locale.ROOT)) {
                case "on" -> {
                    config.errorReports = true;
                    config.save(configFile);
                    ctx.showSystemMessage(Tr.of("architect.errorreports.turned.on"));
                }
                case "off" -> {
                    config.errorReports = false;
                    config.save(configFile);
                    // Only turning the setting off notifies the reporter, which then drops the
                    // reports it holds before the welcome.
                    ErrorReporter.settingChanged();
                    ctx.showSystemMessage(Tr.of("architect.errorreports.turned.off"));
                }
                case "status" -> ctx.showSystemMessage(Tr.of(config.errorReports
                        ? "architect.errorreports.status.on"
                        : "architect.errorreports.status.off"));
                default -> ctx.showSystemMessage(Tr.of("architect.errorreports.usage"));
            }
        }, SlashCommands.ArgSpec.choices("on", "off", "status"));

        session.settingsService().bind(
                SettingsService.Option.ERROR_REPORTS,
                () -> config.errorReports ? "on" : "off");
    }
}
