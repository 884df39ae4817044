package dk.solmevia.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.HostTest;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The history screen, opened from the terminal's clock icon, against the backend stand-in. */
class HistoryScreenTest extends HostTest {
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
