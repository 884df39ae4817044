package dk.solmevia.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.ClientHarness;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.litematica.export.LitematicExport;
import dk.solmevia.sharing.SharingClient;
import dk.solmevia.sharing.SharingProtocol;
import dk.solmevia.ui.share.ShareCreateScreen;
import dk.solmevia.ui.share.SharePreviewScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A config without a development token: the player signs in with /login, then shares builds. */
class SignInAndShareTest {
    @TempDir
    static Path gameDir;
    static ClientHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = ClientHarness.start(gameDir, false);
    }

    @AfterAll
    static void stop() {
        h.stop();
    }

    @Test
    void loginSignsInAndTheSessionConnectsWithTheAccessToken() throws Exception {
        AccountManager m = AccountFeature.manager();
        if (m.state() == AccountManager.State.SIGNED_IN) {
            h.type("/logout");
            h.await("the sign-out", () -> !h.session.isConnected());
        }
        assertFalse(m.devMode());
        assertTrue(h.session.access().needsLogin());

        h.signIn();

        String token = h.session.access().accessToken();
        assertNotNull(token);
        assertTrue(token.startsWith("arc_at_"), token);
        // The backend answers a hello carrying the access token with the account it stands for.
        var info = h.awaitValue("the account info", h.session::accountInfo);
        assertEquals("Builder", info.mcName());
    }

    @Test
    void shareCreatesAShareAndOpenPreviewsIt() throws Exception {
        h.connectedWithOwnKey();
        // The backend places a build: the ghost the player then shares.
        Path file = h.gameDir.resolve("tower.litematic");
        BlockState stone = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, "minecraft:stone", false).blockState();
        Files.write(file, LitematicExport.write("Tower", "tester", "", new BlockPos(0, 64, 0), new BlockPos(1, 66, 1),
                new int[12], List.of(stone)));
        h.type("tool update_ghost {\"name\":\"Tower\",\"litematic_base64\":\"@file:" + file + "\",\"origin\":{\"x\":4,\"y\":64,\"z\":4}}");
        h.await("the ghost", () -> Ghosts.manager().buildSummary() != null && !h.session.isBusy());

        h.type("/share");
        ShareCreateScreen create = (ShareCreateScreen) h.mc.gui.screen();
        assertEquals(SharingClient.Result.SENT, create.share());
        SharingProtocol.Created created = h.awaitValue("the share", create::created);

        h.type("/open " + created.display());
        SharePreviewScreen preview = h.awaitValue("the preview screen",
                () -> h.mc.gui.screen() instanceof SharePreviewScreen p ? p : null);
        SharingProtocol.PreviewInfo info = h.awaitValue("the preview", preview::info);
        assertEquals(created.code(), info.code());
        assertEquals("Tower", info.title());
        assertEquals(12, info.blocks());
        assertEquals(List.of(2, 3, 2), List.of(info.sizeX(), info.sizeY(), info.sizeZ()));
    }
}
