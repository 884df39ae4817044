// Stand-in for Minecraft's integrated server and world join (stubs/): a flat singleplayer world and its operator commands.
package standin.host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fi.dy.masa.litematica.data.DataManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The singleplayer world: the integrated server holds a superflat overworld (bedrock, two dirt,
 * grass, top at y -61) generated as chunks are first needed; the client level holds the chunks
 * within {@link #RADIUS} of the player. The server runs the operator commands the player sends
 * (setblock, fill, tp, gamemode, gamerule) and sends each block change to the client as the
 * game does: one block as a block update, more in a section as a section update, handed to the
 * client's packet listener.
 */
final class World {
    static final int MIN_Y = -64;
    static final int HEIGHT = 384;
    static final int RADIUS = 4;
    private static final int MAX_FILL = 32768;

    private final Minecraft mc;
    private final IntegratedServer server;
    private final ServerLevel serverLevel;
    private final ClientLevel level;
    private final ClientPacketListener connection;
    private final LocalPlayer player;
    private final Map<String, String> gameRules = new HashMap<>(Map.of("send_command_feedback", "true"));

    /** Starts the server of the save {@code saveName} under the game folder and makes the client's copy of the world. */
    World(Minecraft mc, Path gameDir, String saveName) {
        this.mc = mc;
        server = new IntegratedServer(gameDir.resolve("saves").resolve(saveName));
        serverLevel = server.addLevel(Level.OVERWORLD, MIN_Y, HEIGHT);
        level = new ClientLevel(Level.OVERWORLD, MIN_Y, HEIGHT);
        connection = new ClientPacketListener();
        connection.setServerBrand("vanilla");
        // What the player sends reaches the server at its next tick.
        connection.setCommandHandler(c -> server.execute(() -> command(c)));
        connection.setChatHandler(t -> server.execute(() -> chat(t)));
        player = new LocalPlayer(level, connection, new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName()));
        player.setPermissionLevel(4); // the world's owner, cheats on
    }

    /**
     * Joins: the connection, the command tree, the player on the ground, the chunks around it,
     * Litematica's placements saved for this world, then the join event.
     */
    void join() {
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(connection, mc);
        mc.setSingleplayerServer(server);
        mc.setConnection(connection);
        mc.level = level;
        player.snapTo(0.5, MIN_Y + 4, 0.5, 0f, 0f);
        level.addEntity(player);
        mc.player = player;
        mc.gameMode = new MultiPlayerGameMode();
        mc.gameMode.setLocalMode(GameType.CREATIVE, player);
        ClientCommands.newDispatcher();
        loadChunksAroundPlayer();
        DataManager.load();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, PacketSender.NONE, mc);
    }

    /** Leaves the world, saving Litematica's placements for it first. */
    void leave() {
        DataManager.save();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
        mc.level = null;
        mc.player = null;
        mc.gameMode = null;
        mc.setConnection(null);
        mc.setSingleplayerServer(null);
        ClientCommands.setActiveDispatcher(null);
    }

    /** One server tick: the commands and chat received since the last. */
    void tick() {
        server.runTasks();
    }

    /** A chat message from the player, shown back to everyone as the server does. */
    private void chat(String text) {
        mc.gui.hud.getChat().addMessage(Component.translatableWithFallback("chat.type.text", "<%s> %s",
                player.getName(), Component.literal(text)));
    }

    /** Runs a command on the server with the player's operator rights; the reply comes back as a game message. */
    void command(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "setblock" -> {
                    BlockPos p = pos(a, 1);
                    if (set(List.of(p), state(a, 4)) == 0) fail("commands.setblock.failed", "Could not set the block");
                    else feedback("commands.setblock.success", "Changed the block at %s, %s, %s", p.getX(), p.getY(), p.getZ());
                }
                case "fill" -> {
                    BlockPos p = pos(a, 1);
                    BlockPos q = pos(a, 4);
                    List<BlockPos> box = new ArrayList<>();
                    long volume = (long) (Math.abs(p.getX() - q.getX()) + 1) * (Math.abs(p.getY() - q.getY()) + 1) * (Math.abs(p.getZ() - q.getZ()) + 1);
                    if (volume > MAX_FILL) {
                        fail("commands.fill.toobig", "Too many blocks in the specified area (maximum %s, specified %s)", MAX_FILL, volume);
                        return;
                    }
                    for (BlockPos b : BlockPos.betweenClosed(p, q)) box.add(b.immutable());
                    int n = set(box, state(a, 7));
                    if (n == 0) fail("commands.fill.failed", "No blocks were filled");
                    else feedback("commands.fill.success", "Successfully filled %s block(s)", n);
                }
                case "tp", "teleport" -> {
                    int at = a.length == 5 ? 2 : 1; // "tp <player> x y z" or "tp x y z"
                    double x = coord(a[at], player.getX());
                    double y = coord(a[at + 1], player.getY());
                    double z = coord(a[at + 2], player.getZ());
                    player.snapTo(x, y, z, player.getYRot(), player.getXRot());
                    loadChunksAroundPlayer();
                    feedback("commands.teleport.success.location.single", "Teleported %s to %s, %s, %s",
                            player.getName(), fmt(x), fmt(y), fmt(z));
                }
                case "gamemode" -> {
                    GameType mode = GameType.byName(a[1]);
                    if (mode == null) throw new IllegalArgumentException("Unknown game mode: " + a[1]);
                    mc.gameMode.setLocalMode(mode, player);
                    String name = mode.getName().substring(0, 1).toUpperCase(java.util.Locale.ROOT) + mode.getName().substring(1) + " Mode";
                    feedback("commands.gamemode.success.self", "Set own game mode to %s",
                            Component.translatableWithFallback("gameMode." + mode.getName(), name));
                }
                case "gamerule" -> {
                    if (!gameRules.containsKey(a[1])) throw new IllegalArgumentException("Unknown game rule: " + a[1]);
                    if (a.length > 2) gameRules.put(a[1], a[2]);
                    feedback(a.length > 2 ? "commands.gamerule.set" : "commands.gamerule.query",
                            a.length > 2 ? "Gamerule %s is now set to: %s" : "Gamerule %s is currently set to: %s", a[1], gameRules.get(a[1]));
                }
                default -> fail("command.unknown.command", "Unknown or incomplete command: %s", line);
            }
        } catch (CommandSyntaxException | RuntimeException e) {
            fail("command.failed", "%s", e.getMessage());
        }
    }

    /** Sets blocks on the server and sends the changes to the client; returns how many changed. */
    private int set(List<BlockPos> positions, BlockState state) {
        Map<SectionPos, List<BlockPos>> changed = new LinkedHashMap<>();
        for (BlockPos p : positions) {
            if (serverLevel.setBlock(p, state, 3)) changed.computeIfAbsent(SectionPos.of(p), s -> new ArrayList<>()).add(p);
        }
        int n = 0;
        for (Map.Entry<SectionPos, List<BlockPos>> e : changed.entrySet()) {
            List<BlockPos> ps = e.getValue();
            n += ps.size();
            if (!level.hasChunk(e.getKey().x(), e.getKey().z())) continue; // the client does not have it
            if (ps.size() == 1) {
                connection.handleBlockUpdate(new ClientboundBlockUpdatePacket(ps.get(0), state));
                continue;
            }
            short[] packed = new short[ps.size()];
            BlockState[] states = new BlockState[ps.size()];
            for (int i = 0; i < packed.length; i++) {
                packed[i] = ClientboundSectionBlocksUpdatePacket.pack(ps.get(i).getX(), ps.get(i).getY(), ps.get(i).getZ());
                states[i] = state;
            }
            connection.handleChunkBlocksUpdate(new ClientboundSectionBlocksUpdatePacket(e.getKey(), packed, states));
        }
        return n;
    }

    /** Loads the chunks within {@link #RADIUS} of the player into the client level and drops the rest, with their events. */
    void loadChunksAroundPlayer() {
        int px = player.blockPosition().getX() >> 4;
        int pz = player.blockPosition().getZ() >> 4;
        for (LevelChunk c : List.copyOf(level.getChunkSource().loadedChunks())) {
            int x = c.getPos().x();
            int z = c.getPos().z();
            if (Math.abs(x - px) > RADIUS || Math.abs(z - pz) > RADIUS) {
                ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, c);
                level.getChunkSource().unloadChunk(x, z);
            }
        }
        for (int x = px - RADIUS; x <= px + RADIUS; x++) {
            for (int z = pz - RADIUS; z <= pz + RADIUS; z++) {
                if (level.hasChunk(x, z)) continue;
                LevelChunk from = serverChunk(x, z);
                LevelChunk to = level.getChunkSource().loadChunk(x, z);
                LevelChunkSection[] sections = from.getSections();
                for (int i = 0; i < sections.length; i++) {
                    if (sections[i].hasOnlyAir()) continue;
                    int y0 = MIN_Y + (i << 4);
                    for (int j = 0; j < 4096; j++) {
                        BlockState s = sections[i].getBlockState(j & 15, j >> 8, (j >> 4) & 15);
                        if (!s.isAir()) to.setBlockState(new BlockPos((x << 4) + (j & 15), y0 + (j >> 8), (z << 4) + ((j >> 4) & 15)), s);
                    }
                }
                ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, to);
            }
        }
    }

    /** The server's chunk, generated flat the first time it is needed. */
    private LevelChunk serverChunk(int x, int z) {
        LevelChunk c = serverLevel.getChunk(x, z);
        if (c != null) return c;
        c = serverLevel.getChunkSource().loadChunk(x, z);
        BlockState[] layers = {Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()};
        for (int y = 0; y < layers.length; y++) {
            for (int i = 0; i < 256; i++) c.getSection(0).setBlockState(i & 15, y, i >> 4, layers[y]);
        }
        return c;
    }

    private void feedback(String key, String fallback, Object... args) {
        if (Boolean.parseBoolean(gameRules.get("send_command_feedback"))) tell(Component.translatableWithFallback(key, fallback, args));
    }

    private void fail(String key, String fallback, Object... args) {
        tell(Component.translatableWithFallback(key, fallback, args).withStyle(net.minecraft.ChatFormatting.RED));
    }

    /** A game message to the player: the client's message events, then its chat. */
    private void tell(Component message) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, false)) return;
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
        mc.gui.hud.getChat().addMessage(message);
    }

    private BlockPos pos(String[] a, int from) {
        return BlockPos.containing(coord(a[from], player.getX()), coord(a[from + 1], player.getY()), coord(a[from + 2], player.getZ()));
    }

    private static BlockState state(String[] a, int at) throws CommandSyntaxException {
        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, a[at], false).blockState();
    }

    /** A coordinate: a number, or "~" / "~n" relative to {@code base}. */
    private static double coord(String s, double base) {
        return s.startsWith("~") ? base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0) : Double.parseDouble(s);
    }

    private static String fmt(double d) {
        return String.format(java.util.Locale.ROOT, "%.2f", d);
    }
}
