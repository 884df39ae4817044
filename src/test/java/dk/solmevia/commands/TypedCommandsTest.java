package dk.solmevia.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.ArchitectSession.SubmitResult;
import dk.solmevia.ClientHarness;
import dk.solmevia.chat.ChatEntry;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commands typed into the session, as the terminal's Enter submits them, reach their handlers. */
class TypedCommandsTest {
    @TempDir
    static Path gameDir;
    static ClientHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = ClientHarness.start(gameDir, true);
    }

    @AfterAll
    static void stop() {
        h.stop();
    }

    @Test
    void newClearsTheConversationAndTheBackendStartsAFreshOne() throws Exception {
        h.connected();
        assertEquals(SubmitResult.SENT, h.type("hello there"));
        h.await("the reply", () -> !h.session.isBusy() && h.shows(ChatEntry.Role.ASSISTANT, "hello there"));
        String before = h.session.conversationId();

        assertEquals(SubmitResult.COMMAND, h.type("/new"));

        assertFalse(h.shows(ChatEntry.Role.PLAYER, "hello there"));
        assertFalse(h.shows(ChatEntry.Role.ASSISTANT, "hello there"));
        h.await("a fresh conversation", () -> h.session.conversationId() != null && !h.session.conversationId().equals(before));
    }

    @Test
    void modelLargeSetsTheTierAndSendsItInTheSettingsFrame() throws Exception {
        h.connected();
        assertTrue(h.session.backendTier() == null || !h.session.backendTier().equals("master"));

        assertEquals(SubmitResult.COMMAND, h.type("/model large"));

        assertEquals("master", h.session.settings().model());
        // The backend's status reports the tier it received in the settings frame.
        h.await("the backend's tier", () -> "master".equals(h.session.backendTier()));
    }
}
