package dk.solmevia.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.ArchitectClient;
import dk.solmevia.ArchitectSession;
import dk.solmevia.ArchitectSession.SubmitResult;
import dk.solmevia.chat.ChatEntry;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.backend.StandinBackend;
import standin.host.Host;

/** Commands typed into the session, as the terminal's Enter submits them, reach their handlers. */
class TypedCommandsTest {
    @TempDir
    static Path gameDir;
    static StandinBackend backend;
    static Host host;
    static ArchitectSession session;

    @BeforeAll
    static void start() throws Exception {
        backend = StandinBackend.start(0);
        host = Host.start(gameDir, backend.port());
        session = ArchitectClient.session();
    }

    @AfterAll
    static void stop() {
        host.quit();
        backend.stop();
    }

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

    /** Submits a line as the terminal's Enter does, then lets a tick pass. */
    private static SubmitResult type(String line) {
        SubmitResult r = session.submit(line);
        host.line("wait 1");
        return r;
    }

    private static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) host.line("wait 1");
        assertTrue(done.getAsBoolean(), "timed out waiting for " + what);
    }

    private static boolean shows(ChatEntry.Role role, String text) {
        return session.conversation().entries().stream().anyMatch(e -> e.role() == role && e.text().contains(text));
    }
}
