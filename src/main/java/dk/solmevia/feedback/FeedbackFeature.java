/*
 * Registers the /feedback, /improvement and /conversations commands and their setting bindings,
 * and holds the one live instance in a static field that install sets. Each client tick advances
 * the popup and, while the session is idle, records the current build-version key as a baseline.
 * When a reply ends, the key is compared with that baseline, and a change offers the popup through
 * its own rate limits.
 */
package dk.solmevia.feedback;

import dk.solmevia.ArchitectSession;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.i18n.Tr;
import dk.solmevia.settings.SettingsService;
import dk.solmevia.ui.ArchitectScreen;

import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.jspecify.annotations.Nullable;

/**
 * /feedback (popup + auto-popup toggle), /improvement on|off|status and /conversations on|off|status,
 * each also bound as a setting. the popup is offered when a reply ends.
 */
public final class FeedbackFeature {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("architect");
    public static final String COMMAND = "feedback";
    public static final String IMPROVEMENT = "improvement";
    public static final String CONVERSATIONS = "conversations";

    /**
     * set by install, so it stays null before install and points at the newest instance after any
     * later install.
     */
    private static @Nullable FeedbackFeature instance;

    private final ArchitectSession session;
    private final FeedbackPopup popup;
    /**
     * not final because setVersionKey can swap it at runtime.
     */
    private Supplier<@Nullable String> versionKey;
    /**
     * the version key last seen while idle; replyEnded compares against it to decide whether the
     * build moved.
     */
    private @Nullable String baseline;
    /**
     * volatile so a write from setHovered on another thread is seen by tick.
     */
    private volatile boolean hovered;

    FeedbackFeature(ArchitectSession session, FeedbackPopup popup, Supplier<@Nullable String> versionKey) {
        this.session = session;
        this.popup = popup;
        this.versionKey = versionKey;
    }

    /**
     * the live feature, or null before install
     */
    public static @Nullable FeedbackFeature get() {
        return instance;
    }

    public FeedbackPopup popup() {
        return popup;
    }

    public void send(FeedbackPopup.Submission s) {
        if (!session.sendFeedback(s))
            session.showSystemMessage(Tr.of("architect.error.not_connected"));
    }

    public static void install(ArchitectSession session, ArchitectConfig config, Path configFile) {
        // auto offers need both the config flag and the session's permission, and both are read
        // fresh at each offer.
        java.util.function.BooleanSupplier auto = () -> config.feedbackPopup && session.improvementAllowed();
        FeedbackPopup popup = new FeedbackPopup(auto,
                reason -> LOG.info("Architect: feedback popup dismissed ({})", reason));
        FeedbackFeature f = new FeedbackFeature(session, popup, FeedbackFeature::ghostKey);
        instance = f;
        // the handler passes the flag's value at call time as autoOn, and the setter both updates
        // the flag and saves the config file.
        session.commands().register(COMMAND, (ctx, args) -> f.command(ctx::showSystemMessage, args,
                config.feedbackPopup, on -> {
                    config.feedbackPopup = on;
                    config.save(configFile);
                }), SlashCommands.ArgSpec.choices("on", "off"));
        session.settingsService().bind(SettingsService.Option.FEEDBACK, () -> config.feedbackPopup ? "on" : "off");
        session.commands().register(IMPROVEMENT,
                (ctx, args) -> improvement(session, ctx::showSystemMessage, args),
                SlashCommands.ArgSpec.choices("on", "off", "status"));
        // an unknown setting (improvementData returns null) binds as null rather than "on" or
        // "off".
        session.settingsService().bind(SettingsService.Option.IMPROVEMENT, () -> {
            Boolean on = session.improvementData();
            return on == null ? null : (on ? "on" : "off");
        });
        session.commands().register(CONVERSATIONS,
                (ctx, args) -> conversations(session, ctx::showSystemMessage, args),
                SlashCommands.ArgSpec.choices("on", "off", "status"));
        session.settingsService().bind(SettingsService.Option.SHARE_CONVERSATIONS, () -> {
            Boolean on = session.shareConversations();
            return on == null ? null : (on ? "on" : "off");
        });
        InsightsAsk.install(session);
        session.onReplyEnded(id -> f.replyEnded());
        // the popup's onScreen flag is whether the architect screen is open, so popup timers pause
        // while it is closed.
        ClientTickEvents.END_CLIENT_TICK.register(client -> f.tick(System.currentTimeMillis(),
                client.gui.screen() instanceof ArchitectScreen));
    }

    /** /feedback logic, testable without the chat seam.
     *  On/off flip the auto-popup setting; a bare invocation opens the popup for the shown build. */
    void command(java.util.function.Consumer<Tr> say, String args, boolean autoOn,
                 java.util.function.Consumer<Boolean> setAuto) {
        // input is stripped and lowercased, so " ON " acts as "on"; an empty argument opens the
        // popup for the shown build.
        switch (args.strip().toLowerCase(Locale.ROOT)) {
            case "" -> popup.openManually(session.shownBuild());
            case "on" -> {
                setAuto.accept(true);
                say.accept(Tr.of("architect.feedback.turned.on"));
            }
            case "off" -> {
                setAuto.accept(false);
                say.accept(Tr.of("architect.feedback.turned.off"));
            }
            case "status" -> say.accept(Tr.of(autoOn
                    ? "architect.feedback.status.on" : "architect.feedback.status.off"));
            default -> say.accept(Tr.of("architect.feedback.usage"));
        }
    }

    /** /improvement — on/off send the choice; when signed out or the send fails, the sign-in hint is shown. */
    static void improvement(ArchitectSession session, java.util.function.Consumer<Tr> say, String args) {
        String a = args.strip().toLowerCase(Locale.ROOT);
        Boolean now = session.improvementData();
        switch (a) {
            case "on", "off" -> {
                // with no known state, the send is skipped by short-circuit and the sign-in hint
                // shows; a failed send shows the same hint.
                if (now == null || !session.sendImprovement(a.equals("on")))
                    say.accept(Tr.of("architect.improvement.signin"));
            }
            // a bare command reports the status like "status"; an unknown state gives the sign-in
            // hint.
            case "status", "" -> say.accept(Tr.of(
                    now == null ? "architect.improvement.signin"
                            : now ? "architect.improvement.status.on" : "architect.improvement.status.off"));
            default -> say.accept(Tr.of("architect.improvement.usage"));
        }
    }

    /** /conversations — opt in or out of conversation sharing (same contract as /improvement). */
    static void conversations(ArchitectSession session, java.util.function.Consumer<Tr> say, String args) {
        String a = args.strip().toLowerCase(Locale.ROOT);
        Boolean now = session.shareConversations();
        switch (a) {
            case "on", "off" -> {
                if (now == null || !session.sendShareConversations(a.equals("on")))
                    say.accept(Tr.of("architect.conversations.signin"));
            }
            case "status", "" -> say.accept(Tr.of(
                    now == null ? "architect.conversations.signin"
                            : now ? "architect.conversations.status.on" : "architect.conversations.status.off"));
            default -> say.accept(Tr.of("architect.conversations.usage"));
        }
    }

    /** advances the popup; while idle, tracks the current build version as the baseline */
    void tick(long nowMs, boolean terminalOpen) {
        // hover only freezes the timer while collapsed; in other states it is passed as false.
        popup.tick(nowMs, terminalOpen, popup.state() == FeedbackPopup.State.COLLAPSED && hovered);
        // the baseline is not refreshed while busy, so during a reply it keeps the pre-reply key:
        // idle "tower#3", then the reply makes "tower#4", and replyEnded sees a change.
        if (!session.isBusy()) baseline = versionKey.get();
    }

    public void setHovered(boolean h) {
        hovered = h;
    }

    /** a reply just ended: offer the popup when the build version moved */
    void replyEnded() {
        String now = versionKey.get();
        // a null key never counts as a change, but it still becomes the baseline, so a later
        // non-null key will count as changed.
        boolean changed = now != null && !now.equals(baseline);
        baseline = now;
        // offerAfterBuild can still refuse: auto off, popup showing, busy, a pending question, the
        // session cap or the minimum gap.
        if (changed && popup.offerAfterBuild(System.currentTimeMillis(), session.isBusy(),
                session.ask().pending() != null, session.shownBuild()))
            LOG.debug("Architect: feedback popup shown after a build");
    }

    private static @Nullable String ghostKey() {
        try {
            GhostManager m = Ghosts.manager();
            if (m == null) return null;
            var v = m.currentVersion();
            // the key is the build id, "#" and the version number, e.g. "tower#2"; it is null
            // without a manager, a build id or a current version.
            return m.buildId() == null || v.isEmpty() ? null : m.buildId() + "#" + v.get().number();
        } catch (RuntimeException | LinkageError e) {
            return null; // version diffing is best-effort; never fail the reply path
        }
    }

    /** swap the build-version source; null restores the ghost-based default */
    public void setVersionKey(@Nullable Supplier<@Nullable String> key) {
        // passing null restores ghostKey as the version source.
        this.versionKey = key == null ? FeedbackFeature::ghostKey : key;
    }
}
