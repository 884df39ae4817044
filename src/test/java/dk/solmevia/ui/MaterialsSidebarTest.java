package dk.solmevia.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.HostTest;
import dk.solmevia.litematica.export.LitematicExport;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * /materials in the whole client started by the host against the backend stand-in: a survival
 * player with planks on them, a ghost row of three planks sent by the backend, one built by hand;
 * then a new conversation, which has no build.
 */
class MaterialsSidebarTest extends HostTest {

    @Test
    void materialsPanelCountsWhatThePlayerCarriesAgainstWhatIsLeft() throws Exception {
        boolean[] welcomed = {false};
        session.addWelcomeListener(() -> welcomed[0] = true);
        host.line("gamemode survival");
        host.line("setblock 5 -60 5 minecraft:oak_planks");
        // 2 planks loose, 4 in a shulker box, 1 in a bundle: 7 carried.
        Inventory inv = Minecraft.getInstance().player.getInventory();
        inv.setItem(0, new ItemStack(Items.OAK_PLANKS, 2));
        ItemStack box = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("shulker_box")));
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.OAK_PLANKS, 4))));
        inv.setItem(1, box);
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(new ItemStack(Items.OAK_PLANKS, 1))));
        inv.setItem(2, bundle);

        byte[] row = LitematicExport.writeRegions("Row", "Architect", "test", new BlockPos(0, 0, 0),
                List.<BlockPos[]>of(new BlockPos[]{new BlockPos(0, 0, 0), new BlockPos(2, 0, 0)}), List.of("Row"),
                (x, y, z) -> Blocks.OAK_PLANKS.defaultBlockState(), Map.of());
        for (int i = 0; i < 40 && !welcomed[0]; i++) {
            host.line("wait 5");
        }
        host.line("press open_terminal");
        // Asked for while another client holds the seat: the table is fetched once reconnected.
        backend.command("close 4409");
        waitFor("Reconnect");
        host.line("type /materials");
        host.line("key Enter");
        host.line("type /reconnect");
        host.line("key Enter");
        waitFor("No materials needed.");
        host.line("type tool update_ghost {\"origin\":{\"x\":5,\"y\":-60,\"z\":5},\"name\":\"Row\","
                + "\"litematic_base64\":\"" + Base64.getEncoder().encodeToString(row) + "\"}");
        host.line("key Enter");
        waitFor("update_ghost succeeded");
        host.line("type /materials");
        host.line("key Enter");
        String screen = waitFor("left");
        assertTrue(screen.contains("Row v1"), screen);
        assertTrue(screen.contains(" 2 left"), screen);
        assertTrue(screen.matches("(?s).*\\b3 +Have 7\\b.*"), screen);
        // A new conversation has no build of its own, so another conversation's is not shown.
        host.line("type /new");
        host.line("key Enter");
        host.line("type /materials");
        host.line("key Enter");
        waitFor("No materials needed.");
    }

    /** Lets ticks pass until the open screen shows {@code text} (at most 10 s); returns the screen. */
    private static String waitFor(String text) {
        for (int i = 0; i < 40 && !host.screenText().contains(text); i++) {
            host.line("wait 5");
        }
        assertTrue(host.screenText().contains(text), host.transcript());
        return host.screenText();
    }
}
