package dk.solmevia.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.ArchitectSession;
import dk.solmevia.sharing.SessionJoiner;

import java.net.URI;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AccountScreenEnterTest {

    @TempDir
    Path gameDir;

    /** Holds the sign-in flow's token poll until the test ends. */
    private final CountDownLatch done = new CountDownLatch(1);

    @AfterEach
    void release() {
        done.countDown();
    }

    /** Enter (HID 40) or keypad Enter (HID 88) in the focused e-mail box sends the typed address. */
    @ParameterizedTest
    @ValueSource(ints = {40, 88})
    void enterInTheEmailBoxSendsTheEmail(int key) throws Exception {
        FabricLoader.setGameDir(gameDir);
        Minecraft mc = new Minecraft(gameDir, "Steve");
        CompletableFuture<String> emailed = new CompletableFuture<>();
        AccountManager m = new AccountManager("http://127.0.0.1:8123", new AccountFile(gameDir.resolve("account")),
                new Backend(emailed), hash -> new SessionJoiner.Identity("Steve", UUID.randomUUID()),
                "1.0", "1.21", false, r -> Thread.ofVirtual().start(r), mc::execute, System::currentTimeMillis,
                ms -> done.await());
        ArchitectSession session = new ArchitectSession(URI.create("ws://127.0.0.1:1/"), () -> "{}", mc);
        mc.gui.setScreen(new AccountScreen(null, session, m));
        m.signIn();
        for (long until = System.nanoTime() + 5_000_000_000L; m.code() == null && System.nanoTime() < until; ) {
            Thread.sleep(10);
            mc.runTasks();
        }

        Screen screen = mc.gui.screen();
        EditBox box = null;
        for (AbstractWidget w : screen.children()) if (w instanceof EditBox b) box = b;
        assertNotNull(box, "the e-mail box is shown while signing in");
        screen.mouseClicked(new MouseButtonEvent(box.getX() + 5, box.getY() + 5, MouseButtonEvent.LEFT), false);
        "me@example.com".codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
        assertTrue(screen.keyPressed(new KeyEvent(key, 0)));

        assertEquals("me@example.com", emailed.get(5, TimeUnit.SECONDS));
    }

    /** The backend's device endpoints as far as a sign-in reaches the e-mail box. */
    private record Backend(CompletableFuture<String> emailed) implements DeviceApi {
        public Started start(String modVersion, String mcVersion) {
            return new Started("attempt-1", "nonce-abcdefghijklmnopqrstuvwxyz", 600);
        }

        public Verified verify(String attemptId, String username) {
            return new Verified("device-1", "ABCD-EFGH", "http://127.0.0.1:8123/link", 600, 5, "Steve");
        }

        public EmailSent email(String deviceCode, String email) {
            emailed.complete(email);
            return new EmailSent("m***@example.com", 600);
        }

        public Tokens token(String deviceCode) throws ApiException {
            throw new ApiException(400, "access_denied", null);
        }

        public Authorized authorize(String deviceCode, String codeChallenge, int redirectPort, String state) throws ApiException {
            throw new ApiException(400, "unsupported", null);
        }

        public Tokens exchange(String deviceCode, String code, String codeVerifier) throws ApiException {
            throw new ApiException(400, "unsupported", null);
        }

        public Tokens refresh(String refreshToken) throws ApiException {
            throw new ApiException(400, "unsupported", null);
        }

        public void logout(String refreshToken) {
        }
    }
}
