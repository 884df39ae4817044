package dk.solmevia.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.backend.StandinBackend;
import standin.host.Host;

/** The history screen, opened from the terminal's clock icon, against the backend stand-in. */
class HistoryScreenTest {
    @TempDir
    static Path gameDir;
    static StandinBackend backend;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        backend = StandinBackend.start(0);
        host = Host.start(gameDir, backend.port());
    }

    @AfterAll
    static void stop() {
        host.quit();
        backend.stop();
    }

    @Test
    void anEarlierConversationOfThisWorldOpensInTheTerminal() {
        host.line("wait 40");
        host.line("press open_terminal");
        host.line("type alpha message");
        host.line("key Enter");
        host.line("wait 40");
        host.line("click +");
        host.line("type beta message");
        host.line("key Enter");
        host.line("wait 40");
        host.line("click 🕒");
        host.line("wait 5");
        assertInstanceOf(HistoryScreen.class, Minecraft.getInstance().gui.screen());
        host.line("click alpha message");
        host.line("wait 5");
        assertInstanceOf(ArchitectScreen.class, Minecraft.getInstance().gui.screen());
        String shown = host.screenText();
        assertTrue(shown.contains("You wrote: \"alpha message\"."), shown);
        assertFalse(shown.contains("beta message"), shown);
    }
}
