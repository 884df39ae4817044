package dk.solmevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.ui.ArchitectScreen;
import dk.solmevia.world.cache.AreaCaches;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The mod run in the stand-in host against the stand-in backend, as the README starts it. */
class HostRunTest extends HostTest {
    @Test
    void openKeyOpensTheTerminalAndASlashCommandAnswers() {
        host.line("press open_terminal");
        assertInstanceOf(ArchitectScreen.class, Minecraft.getInstance().gui.screen());
        host.line("type /model");
        host.line("key Enter");
        assertTrue(host.screenText().contains("Model: "), host.screenText());
    }

    @Test
    void blockUpdatesAndChatLinesReachTheMixinHooks() {
        long before = AreaCaches.blockEvents();
        host.line("setblock 3 -60 3 stone"); // one block: a block update
        host.line("fill 0 -59 0 3 -59 0 oak_planks"); // four in one section: a section update
        assertEquals(before + 5, AreaCaches.blockEvents());
        host.line("chat my build: ABCD-EFGH-JKMN");
        host.line("wait 2");
        assertTrue(host.transcript().contains("{click \"ABCD-EFGH-JKMN\": runs /architect open ABCD-EFGH-JKMN}"),
                host.transcript());
    }
}
