package dk.solmevia.ui.tips;

import dk.solmevia.ArchitectSession;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.i18n.Tr;
import dk.solmevia.map.MapSidebar;
import dk.solmevia.markers.MarkerFeature;
import dk.solmevia.markers.Markers;
import dk.solmevia.settings.SettingsService;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * Wires the {@code tips on|off} command and the settings-panel option to the saved config value,
 * and exposes the engine's per-frame {@link #line(boolean) line} to the card renderer.
 */
public final class TipsFeature {
	public static final String COMMAND = "tips";

	private static @Nullable TipsFeature installed;

	private final ArchitectConfig config;
	private final Path configFile;
	private final TipEngine engine;

	private TipsFeature(ArchitectConfig config, Path configFile, TipEngine engine) {
		this.config = config;
		this.configFile = configFile;
		this.engine = engine;
	}

	/** Wires the command and settings-panel option. */
	public static void install(ArchitectSession session, ArchitectConfig config, Path configFile) {
		// The counts file sits next to the config file.
		TipCounts counts = TipCounts.load(configFile.resolveSibling("architect-tips.json"));
		// The engine's timing constants are in milliseconds, matching this clock.
		TipsFeature feature = new TipsFeature(config, configFile, new TipEngine(System::currentTimeMillis, counts));
		// A later install replaces this static instance. Each registered command keeps the feature
		// it was created with.
		installed = feature;
		session.commands().register(COMMAND, (ctx, args) -> ctx.showSystemMessage(feature.command(args)),
				SlashCommands.ArgSpec.choices("on", "off"));
		// The supplier reads the config on every call, so the panel reflects changes made by the
		// command.
		session.settingsService().bind(SettingsService.Option.TIPS,
				() -> config.tipsEnabled ? "on" : "off");
	}

	/** The installed feature, or null before install. */
	public static @Nullable TipsFeature get() {
		return installed;
	}

	/** No argument reports the status; {@code on}/{@code off} set the preference and save the
	 * config when it changes; anything else shows the usage. */
	Tr command(String args) {
		// Case and surrounding whitespace are ignored: " ON " acts as "on".
		String arg = args.strip().toLowerCase(Locale.ROOT);
		switch (arg) {
			case "" -> { return Tr.of(config.tipsEnabled ? "architect.tips.status.on" : "architect.tips.status.off"); }
			case "on", "off" -> {
				boolean on = arg.equals("on");
				// Saves only on a real change, so repeating the current value does not rewrite the
				// config.
				if (config.tipsEnabled != on) {
					config.tipsEnabled = on;
					config.save(configFile);
				}
				return Tr.of(on ? "architect.tips.turned.on" : "architect.tips.turned.off");
			}
			default -> { return Tr.of("architect.tips.usage"); }
		}
	}

	/** Whether tips are turned on. */
	public boolean enabled() {
		return config.tipsEnabled;
	}

	/**
	 * Feeds the engine one frame and returns the line to draw (null for silence). Context is
	 * gathered from the live systems, defensively.
	 */
	public TipEngine.@Nullable Line line(boolean busy) {
		// The enabled flag is passed on every frame. Turning tips off resets the engine to show
		// nothing.
		return engine.update(context(), config.tipsEnabled, busy);
	}

	private static TipContext context() {
		Minecraft mc = Minecraft.getInstance();
		boolean build = false, marks = false;
		// If a lookup throws, flags already computed keep their values and the rest stay false.
		try {
			GhostManager ghostManager = Ghosts.manager();
			build = ghostManager != null && ghostManager.currentVersion().isPresent();
			MapSidebar map = MapSidebar.get();
			// Minimap marks and marker sets both count as area marks.
			marks = (map != null && !map.marks().isEmpty());
			Markers markers = MarkerFeature.markers();
			marks |= (markers != null && !markers.sets().isEmpty());
		} catch (RuntimeException ignored) {
			// Presence signals must never take a frame down.
		}
		// With no game mode, neither creative nor survival is set. Spectator also sets neither, so
		// gamemode tips do not fit.
		GameType mode = mc.gameMode == null ? null : mc.gameMode.getPlayerMode();
		return new TipContext(build, mode == GameType.CREATIVE,
				mode == GameType.SURVIVAL || mode == GameType.ADVENTURE, marks);
	}
}
