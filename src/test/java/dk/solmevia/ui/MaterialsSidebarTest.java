package dk.solmevia.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dk.solmevia.ArchitectSession;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.litematica.export.LitematicExport;
import dk.solmevia.net.Protocol;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.settings.Settings;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.world.TickTasks;

import java.net.URI;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /materials with the sidebar installed as ArchitectClient installs it, a ghost row of three planks
 * at (5..7, 64, 5) with one plank built by hand, and the backend's materials_info for that row.
 */
class MaterialsSidebarTest {

    private static final BlockState PLANKS = Blocks.OAK_PLANKS.defaultBlockState();

    @TempDir
    Path dir;

    private Minecraft mc;
    private IntegratedServer server;
    private ArchitectSession session;

    @BeforeEach
    void survivalWorldWithGhost() throws Exception {
        FabricLoader.setGameDir(dir);
        mc = new Minecraft(dir, "Builder");
        server = new IntegratedServer(dir.resolve("saves").resolve("World"));
        ServerLevel serverLevel = server.addLevel(Level.OVERWORLD, -64, 384);
        ClientLevel level = new ClientLevel(Level.OVERWORLD, -64, 384);
        level.getChunkSource().loadChunk(0, 0);
        serverLevel.getChunkSource().loadChunk(0, 0);
        mc.level = level;
        mc.setSingleplayerServer(server);
        ClientPacketListener connection = new ClientPacketListener();
        mc.setConnection(connection);
        mc.player = new LocalPlayer(level, connection, new GameProfile(UUID.randomUUID(), "Builder"));
        serverLevel.setBlock(new BlockPos(5, 64, 5), PLANKS, 3);
        level.setBlock(new BlockPos(5, 64, 5), PLANKS, 3);

        session = new ArchitectSession(URI.create("ws://127.0.0.1:1/"), () -> "{}", mc);
        session.initSettings(new Settings(null, true, false), s -> { });
        TickTasks.install();
        Ghosts.install(session, dir);
        Path configFile = dir.resolve("architect.json");
        MaterialsSidebar.install(session, ArchitectConfig.load(configFile), configFile);
        tick(() -> Ghosts.manager() != null && Ghosts.context(mc) != null);

        byte[] litematic = LitematicExport.writeRegions("Row", "Architect", "test", new BlockPos(0, 0, 0),
                List.<BlockPos[]>of(new BlockPos[]{new BlockPos(0, 0, 0), new BlockPos(2, 0, 0)}), List.of("Row"),
                (x, y, z) -> PLANKS, Map.of());
        JsonObject args = JsonParser.parseString("{\"origin\":{\"x\":5,\"y\":64,\"z\":5},\"name\":\"Row\"}")
                .getAsJsonObject();
        args.addProperty("litematic_base64", Base64.getEncoder().encodeToString(litematic));
        String result = session.tools().dispatch(new ServerMessage.ToolCall("c1", "update_ghost", args)).get();
        assertTrue(result.contains("\"ok\":true"), result);
    }

    @Test
    void materialsPanelCountsCarriedItemsAgainstWhatIsLeft() throws Exception {
        // 2 planks loose, 4 in a shulker box, 1 in a bundle: 7 carried.
        Inventory inv = mc.player.getInventory();
        inv.setItem(0, new ItemStack(Items.OAK_PLANKS, 2));
        ItemStack box = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("shulker_box")));
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.OAK_PLANKS, 4))));
        inv.setItem(1, box);
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(new ItemStack(Items.OAK_PLANKS, 1))));
        inv.setItem(2, bundle);

        session.runCommand("/materials");
        session.onMessage(Protocol.parse("{\"type\":\"materials_info\",\"build_name\":\"Row\",\"version\":1,"
                + "\"items\":[{\"item\":\"minecraft:oak_planks\",\"count\":3}]}"));

        // The sidebar as the terminal draws it; its measure of the built blocks lands on a tick.
        MaterialsSidebar side = MaterialsSidebar.get();
        String[] shown = {""};
        tick(() -> {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
            side.render(g, mc.font, ChatFonts.get(), 0, 160, 0, 360);
            shown[0] = g.screenText();
            return shown[0].contains("left");
        });
        assertTrue(shown[0].contains("Row v1"), shown[0]);
        assertTrue(shown[0].contains("2 left"), shown[0]);
        assertTrue(shown[0].matches("(?s).*\\b3 +Have 7\\b.*"), shown[0]);
    }

    /** Runs client ticks and server tasks until {@code done} holds (at most 10 s). */
    private void tick(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            mc.tick();
            server.runTasks();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }
}
