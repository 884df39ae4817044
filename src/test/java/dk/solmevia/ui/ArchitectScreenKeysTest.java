package dk.solmevia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.ArchitectSession;
import dk.solmevia.chat.InputBuffer;
import dk.solmevia.net.Connection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchitectScreenKeysTest {

    @TempDir
    Path gameDir;

    /** HID keys with InputKeys' left/right modifier bits edit the terminal's message box; plain Enter sends. */
    @Test
    void editingKeysReachTheMessageBox() {
        FabricLoader.setGameDir(gameDir);
        Minecraft mc = new Minecraft(gameDir, "Steve");
        List<String> sent = new ArrayList<>();
        ArchitectSession session = new ArchitectSession(listener -> new Connection() {
            public void start() {}
            public boolean send(String frame) { return sent.add(frame); }
            public void stop() {}
        });
        mc.gui.setScreen(new ArchitectScreen(session));
        Screen screen = mc.gui.screen();
        InputBuffer input = session.input();

        "build a tower".codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
        screen.keyPressed(new KeyEvent(42, 0x80));        // right Ctrl + Backspace: delete a word
        assertEquals("build a ", input.text());
        screen.keyPressed(new KeyEvent(40, 0x01));        // left Shift + Enter: a line break, not a send
        "wall".codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
        screen.keyPressed(new KeyEvent(80, 0x40 | 0x02)); // Ctrl + Shift + Left: select the word
        assertEquals("wall", input.selectedText());
        screen.keyPressed(new KeyEvent(88, 0));           // keypad Enter sends
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("build a \\nwall"), sent.get(0));
        assertEquals("", input.text());
    }
}
