package dk.solmevia.provider;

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

/** /provider through the session: the own key reaches the backend, never the conversation. */
class ProviderCommandTest {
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
    void ownKeyWithAPastedKeyGoesToTheBackendAndAccountSwitchesBack() throws Exception {
        h.connected();
        assertEquals("account", h.backendProvider());
        h.mc.keyboardHandler.setClipboard(ClientHarness.KEY);

        h.type("/provider own-key"); // no key yet: the player is pointed to /provider paste
        h.type("/provider paste");

        assertEquals("own-key", ProviderFeature.installed().provider());
        // The backend reports its own-key provider only for a provider frame carrying a key.
        h.await("the own-key status", () -> "byok".equals(h.backendProvider()));
        assertFalse(shownAnywhere(ClientHarness.KEY));

        h.type("/provider account");

        assertEquals("account", ProviderFeature.installed().provider());
        h.await("the account status", () -> "account".equals(h.backendProvider()));
    }

    @Test
    void aKeyTypedAsAChatLineIsNotSentAsAMessage() throws Exception {
        h.connected();
        int entries = h.session.conversation().entries().size();

        assertEquals(SubmitResult.COMMAND, h.type("my key is " + ClientHarness.KEY + " ok?"));

        assertFalse(h.session.isBusy());
        assertFalse(shownAnywhere(ClientHarness.KEY));
        var added = h.session.conversation().entries().subList(entries, h.session.conversation().entries().size());
        assertEquals(1, added.size());
        assertEquals(ChatEntry.Role.SYSTEM, added.get(0).role());
        assertTrue(added.get(0).text().contains("/provider paste"), added.get(0).text());
    }

    private static boolean shownAnywhere(String text) {
        return h.session.conversation().entries().stream().anyMatch(e -> e.text().contains(text));
    }
}
