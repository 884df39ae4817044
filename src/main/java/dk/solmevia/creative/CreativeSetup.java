package dk.solmevia.creative;

import com.google.gson.JsonElement;

import dk.solmevia.ArchitectSession;
import dk.solmevia.ask.Question;
import dk.solmevia.chat.ChatEntry;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.creative.builds.Confirmations;
import dk.solmevia.creative.builds.Placed;
import dk.solmevia.creative.builds.Undone;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.i18n.Tr;
import dk.solmevia.litematica.LitematicaBridge;
import dk.solmevia.litematica.PasteBridge;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructs the creative build-placement system and wires it into the
 * session: the paster (only when Litematica is available), command feedback
 * handling, the creative build store and the {@link CreativeFlow} behind the
 * approve/undo/redo slash-commands.
 */
public final class CreativeSetup {
	private static final Logger LOG = LoggerFactory.getLogger("architect");

	private CreativeSetup() {}

	static final String FEEDBACK_FLAG_FILE = "command-feedback-restore.json";

	/**
	 * Builds the whole system under {@code gameDir/architect}, registers its
	 * client tick and chat listeners and installs the {@link CreativeFlow}
	 * into {@code session}'s slash-commands. Without a usable Litematica the
	 * paster is null and creative placement stays disabled.
	 */
	public static CreativeBuilds install(ArchitectSession session, Path gameDir) {
		Path root = gameDir.resolve("architect");
		Path snapshotRoot = root.resolve("snapshots");
		// Litematica classes must only ever load behind isAvailable(); a broken
		// optional dependency disables creative placement instead of the mod.
		Paster paster = null;
		try {
			if (LitematicaBridge.isAvailable()) {
				// install() runs before paster is assigned, so a bridge that fails to install
				// leaves paster null.
				PasteBridge bridge = new PasteBridge(root.resolve("builds"), snapshotRoot);
				bridge.install();
				paster = bridge;
			}
		} catch (LinkageError | RuntimeException e) {
			LOG.error("Architect: Litematica paste unavailable, creative placement disabled", e);
			paster = null;
		}

		// The context is read through Ghosts::context on every call, so it follows the current
		// world.
		ClientEnvironment env = new ClientEnvironment(Ghosts::context);
		// Feedback work is posted to the client thread, and its clock is wall time in
		// milliseconds.
		CommandFeedback feedback = new CommandFeedback(
			new ClientServer(env),
			root.resolve(FEEDBACK_FLAG_FILE),
			r -> Minecraft.getInstance().execute(r),
			System::currentTimeMillis
		);
		// Tick command feedback while connected to a world.
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			if (mc.player != null && mc.getConnection() != null) feedback.tick();
		});
		// Translatable game messages go to command feedback, which may suppress them.
		ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
			// Overlay (action bar) messages always pass through. Component args are flattened to
			// their text and any other arg goes through String.valueOf.
			if (!overlay && message.getContents() instanceof TranslatableContents tc) {
				List<String> args = Arrays.stream(tc.getArgs())
					.map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toList();
				// Returning false stops the game message from being shown.
				if (feedback.onGameMessage(tc.getKey(), args)) return false;
			}
			return true;
		});

		// Work deferred to the end of the next client tick; only the tasks queued
		// before the drain starts run in that tick.
		ConcurrentLinkedQueue<Runnable> nextTick = new ConcurrentLinkedQueue<>();
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			// The count is taken once, so a task that queues more work pushes it to the next tick
			// and a self-requeuing task cannot spin forever within one tick.
			for (int i = nextTick.size(); i > 0; i--) {
				Runnable r = nextTick.poll();
				// An empty poll ends the drain early.
				if (r == null) break;
				r.run();
			}
		});

		// The paster may be null here. Client-thread work goes through execute, snapshots use the
		// snapshot worker, and nextTick::add defers work to the end of the next tick.
		CreativeBuilds builds = new CreativeBuilds(
			paster, env, new WorldSnapshotter(), new GhostVersions(Ghosts::manager), new SnapshotStore(snapshotRoot),
			r -> Minecraft.getInstance().execute(r), WorldSnapshotter.worker(), nextTick::add, System::currentTimeMillis,
			feedback,
			new ClientSupports()
		);
		// The build store is published before the flow that calls into it is wired.
		CreativeBuilds.setInstance(builds);
		installFlow(session, builds, env);
		return builds;
	}

	/**
	 * Wires {@link CreativeFlow} to the build store, the session's chat and the
	 * ghost manager, hooks it into ghost version changes and clears, and
	 * registers the approve command while wrapping the existing undo/redo
	 * commands.
	 */
	private static void installFlow(ArchitectSession session, CreativeBuilds builds, ClientEnvironment env) {
		CreativeFlow.Placer placer = new CreativeFlow.Placer() {
			@Override public Optional<Refusal> canPlace() { return builds.canPlace(); }
			@Override public CompletableFuture<Placed> place(String buildId, int version, Confirmations c) {
				return builds.placeNow(buildId, version, c);
			}
			@Override public CompletableFuture<Undone> undo(String buildId, Confirmations c) {
				return builds.undo(buildId, c);
			}
			@Override public OptionalInt placedVersion(@Nullable String buildId) { return builds.placedVersion(buildId); }
			@Override public boolean hasUndo(String buildId) { return builds.hasUndo(buildId); }
			@Override public @Nullable String clearedPlacement() { return builds.clearedPlacement(); }
			@Override public @Nullable String context() { return env.context(); }
		};

		CreativeFlow.Player player = new CreativeFlow.Player() {
			@Override public boolean creative() { return env.creative(); }
			@Override public boolean instantBuild() { return session.settings().instantBuild(); }
			@Override public void show(Tr text) { session.showSystemMessage(text); }
			// The entry returned here comes back to showResult as pending, which then shows it
			// with a DONE or FAILED tone.
			@Override public ChatEntry showPending(Tr text) {
				return session.conversation().showSystem(null, text, ChatEntry.Tone.MUTED, List.of());
			}
			@Override public void showResult(@Nullable ChatEntry pending, boolean ok, Tr text) {
				session.conversation().showSystem(pending, text,
					ok ? ChatEntry.Tone.DONE : ChatEntry.Tone.FAILED, List.of());
			}
			@Override public void actionBar(Tr text) {
				LocalPlayer player = Minecraft.getInstance().player;
				// The text is dropped when there is no local player.
				if (player != null) player.sendOverlayMessage(Component.literal(text.resolve()));
			}
			@Override public CompletableFuture<JsonElement> ask(Question q) {
				return session.ask().ask(q);
			}
			@Override public void report(String event, String detail) {
				// Proposal actions learn that placement is done before the feedback event is sent.
				ProposalActions.placementDone();
				session.sendFeedbackEvent(event, detail);
			}
			@Override public boolean busy() {
				// The session counts as busy while it works or while a question is still
				// unanswered.
				return session.isBusy() || session.ask().pending() != null;
			}
		};

		// Every call re-reads Ghosts.manager(). A null manager means there is no ghost.
		CreativeFlow.Ghost ghost = new CreativeFlow.Ghost() {
			@Override public @Nullable String buildId() {
				GhostManager manager = Ghosts.manager();
				return manager == null ? null : manager.buildId();
			}
			@Override public OptionalInt shownVersion() {
				GhostManager manager = Ghosts.manager();
				Optional<GhostManager.Version> shown = manager == null ? Optional.empty() : manager.currentVersion();
				return shown.isPresent() ? OptionalInt.of(shown.get().number()) : OptionalInt.empty();
			}
			@Override public OptionalInt shownVersion(String buildId) {
				GhostManager manager = Ghosts.manager();
				Optional<GhostManager.Version> shown = manager == null ? Optional.empty() : manager.currentVersion(buildId);
				return shown.isPresent() ? OptionalInt.of(shown.get().number()) : OptionalInt.empty();
			}
			@Override public String name(String buildId) {
				GhostManager manager = Ghosts.manager();
				Optional<GhostManager.Version> shown = manager == null ? Optional.empty() : manager.currentVersion(buildId);
				// A blank or missing version name falls back to the short build id.
				return shown.isPresent() && !shown.get().name().isBlank()
					? shown.get().name() : CreativeFlow.shortId(buildId);
			}
			@Override public boolean canUndo() {
				GhostManager manager = Ghosts.manager();
				Optional<GhostManager.Version> shown = manager == null ? Optional.empty() : manager.currentVersion();
				// Undo needs a shown version after the first one in the list. A version that is
				// not in the list gives -1 and is refused.
				return shown.isPresent() && manager.versions().indexOf(shown.get()) > 0;
			}
			@Override public boolean exists(String buildId) {
				GhostManager manager = Ghosts.manager();
				// With no manager, every build id counts as existing.
				return manager == null || !manager.versions(buildId).isEmpty();
			}
			@Override public boolean restorable(String buildId) {
				GhostManager manager = Ghosts.manager();
				return manager != null && manager.restorable(buildId);
			}
			@Override public GhostManager.@Nullable Restored restore(String buildId) {
				GhostManager manager = Ghosts.manager();
				GhostManager.Restored restored = manager == null ? null : manager.restoreBuild(buildId);
				// The session is told only when a build was actually restored.
				if (restored != null) session.sendRestoreBuild(buildId);
				return restored;
			}
		};

		CreativeFlow flow = new CreativeFlow(placer, player, ghost);
		CreativeFlow.setInstance(flow);

		// Every new ghost version refreshes the proposal actions before the flow reacts.
		Ghosts.setNewVersionHook((version, alternative) -> {
			ProposalActions.ghostChanged();
			return flow.afterNewVersion(version, alternative);
		});
		Ghosts.setClearHook(flow::afterClear);

		SlashCommands commands = session.commands();

		// Arguments to approve are ignored.
		commands.register("approve",
			(ctx, args) -> flow.approve(ctx));

		// Undo/redo wrap the previously registered ghost handlers; redo notifies
		// the flow only when the shown version actually changed.
		SlashCommands.Handler ghostUndo = commands.handler("undo");
		// ghostUndo was read before this re-registration, so the wrapper calls the earlier handler
		// and not itself. With no earlier handler the inner step does nothing.
		commands.register("undo", (ctx, args) -> flow.undo(ctx, () -> {
			if (ghostUndo != null) ghostUndo.run(ctx, args);
		}));

		// Read before redo is replaced, for the same reason as undo.
		SlashCommands.Handler ghostRedo = commands.handler("redo");
		commands.register("redo", (ctx, args) -> {
			// Two empty OptionalInts compare equal, so redoing with no ghost shown does not notify
			// the flow.
			OptionalInt before = ghost.shownVersion();
			if (ghostRedo != null) ghostRedo.run(ctx, args);
			if (!before.equals(ghost.shownVersion())) flow.afterGhostChange();
		});
	}

	/**
	 * The server command feedback talks to. Single-player has no server key;
	 * otherwise the key is the {@code server:} context up to its last '|'.
	 */
	private record ClientServer(ClientEnvironment env) implements CommandFeedback.Server {
		@Override public @Nullable String serverKey() {
			Minecraft mc = Minecraft.getInstance();
			if (mc.hasSingleplayerServer()) return null;
			String ctx = env.context();
			// Drop everything after the last '|'.
			if (ctx != null && ctx.startsWith("server:")) {
				int bar = ctx.lastIndexOf('|');
				return bar < 0 ? ctx : ctx.substring(0, bar);
			}
			return null;
		}

		@Override public boolean operator() {
			return env.operator();
		}

		@Override public boolean send(String command) {
			Minecraft mc = Minecraft.getInstance();
			ClientPacketListener connection = mc.getConnection();
			// Nothing is sent, and false is returned, unless there is both a player and a
			// connection.
			if (mc.player == null || connection == null) return false;
			LOG.info("Architect: sending /{}", command);
			connection.sendCommand(command);
			return true;
		}
	}

}
