package dk.solmevia.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.ArchitectSession.SubmitResult;
import dk.solmevia.HostTest;
import dk.solmevia.chat.ChatEntry;

import org.junit.jupiter.api.Test;

/** Commands typed into the session, as the terminal's Enter submits them, reach their handlers. */
class TypedCommandsTest extends HostTest {
    @Test
    void newClearsTheConversationAndTheBackendStartsAFreshOne() {
        await("the conversation", () -> session.isConnected() && session.conversationId() != null);
        assertEquals(SubmitResult.SENT, type("hello there"));
        await("the reply", () -> !session.isBusy() && shows(ChatEntry.Role.ASSISTANT, "hello there"));
        String before = session.conversationId();

        assertEquals(SubmitResult.COMMAND, type("/new"));

        assertFalse(shows(ChatEntry.Role.PLAYER, "hello there"));
        assertFalse(shows(ChatEntry.Role.ASSISTANT, "hello there"));
        await("a fresh conversation", () -> session.conversationId() != null && !session.conversationId().equals(before));
    }

    @Test
    void modelLargeSetsTheTierAndSendsItInTheSettingsFrame() {
        await("the conversation", () -> session.isConnected() && session.conversationId() != null);
        assertTrue(session.backendTier() == null || !session.backendTier().equals("master"));

        assertEquals(SubmitResult.COMMAND, type("/model large"));

        assertEquals("master", session.settings().model());
        // The backend's status reports the tier it received in the settings frame.
        await("the backend's tier", () -> "master".equals(session.backendTier()));
    }

    private static boolean shows(ChatEntry.Role role, String text) {
        return session.conversation().entries().stream().anyMatch(e -> e.role() == role && e.text().contains(text));
    }
}
