package dk.solmevia.creative;

import dk.solmevia.ArchitectSession;
import dk.solmevia.chat.ChatEntry;
import dk.solmevia.chat.Conversation;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.i18n.Tr;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The approve / undo chips under a reply that left a ghost proposal: when a reply that brought a
 * new ghost version ends with that version shown but not placed, its line offers {@code /approve}
 * and {@code /undo}. The chips stand down once the player places, declines or undoes, or when a
 * newer version arrives.
 */
public final class ProposalActions {

    private static @Nullable ArchitectSession session;
    /** A new ghost version arrived since the last reply ended. */
    private static boolean changed;
    /** The reply whose line carries the chips, or null. */
    private static @Nullable String offeredOn;

    private ProposalActions() {
    }

    public static void install(ArchitectSession s) {
        session = s;
        s.onReplyEnded(ProposalActions::replyEnded);
    }

    /** A new ghost version: earlier chips would act on it, so they stand down. */
    public static void ghostChanged() {
        changed = true;
        retire();
    }

    /** The player placed, declined or undid: the chips have done their job. */
    public static void placementDone() {
        retire();
    }

    private static void replyEnded(String messageId) {
        ArchitectSession s = session;
        if (!changed || s == null) return;
        changed = false;
        if (!proposal()) return;
        List<ChatEntry.Action> chips = List.of(
                new ChatEntry.Action(Tr.of("architect.proposal.approve"), () -> s.runCommand("/approve")),
                new ChatEntry.Action(Tr.of("architect.proposal.undo"), () -> s.runCommand("/undo")));
        if (s.conversation().attachActions(messageId, chips)) offeredOn = messageId;
    }

    /** Whether the shown version of the active build waits for /approve: placing is possible, and it is not placed. */
    private static boolean proposal() {
        GhostManager m = Ghosts.manager();
        CreativeBuilds builds = CreativeBuilds.get();
        if (m == null || builds == null || builds.canPlace().isPresent()) return false;
        Optional<GhostManager.Version> shown = m.currentVersion();
        return shown.isPresent() && builds.placedVersion(m.buildId()).orElse(-1) != shown.get().number();
    }

    private static void retire() {
        ArchitectSession s = session;
        String id = offeredOn;
        offeredOn = null;
        if (s == null || id == null) return;
        Conversation c = s.conversation();
        for (ChatEntry e : c.entries()) {
            if (id.equals(e.messageId())) c.retireActions(e);
        }
    }
}
