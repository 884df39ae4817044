// Stand-in for the game's launcher (stubs/): starts the client mods, joins a flat world, ticks, and plays the player's input.
package standin.host;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.data.SchematicHolder;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.selection.AreaSelection;
import fi.dy.masa.litematica.selection.Box;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Services;

import org.jspecify.annotations.Nullable;

import standin.backend.StandinBackend;

/**
 * Does the host's part for the client mods on the class path, and no more: the game folder, the
 * mods' mixins and client entrypoints, a singleplayer flat world ({@link World}), client ticks at
 * 20 a second, the player's input one line at a time, and what a person would see printed as
 * text: the open screen's drawn text in reading order, the HUD, chat lines, toasts, sounds and
 * URIs opened.
 *
 * <p>Run: {@code standin.host.Host [--backend] [--port N] [gameDir]} (game folder default "run",
 * port default 8765). {@code --backend} also starts the backend stand-in on that port. The mod's
 * config/architect.json is written only when missing, pointing at 127.0.0.1:port with the
 * development token. Standard output shows what the player sees; logs go to standard error.
 * Input lines (# comments and blank lines are skipped):
 * <pre>
 * press NAME            press the key a key mapping is bound to (e.g. open_terminal)
 * key [MOD+]KEY         a key: Enter, Escape, Tab, Backspace, Delete, Up, Left, A, F1, a HID id...;
 *                       modifiers Shift, Ctrl, Alt, Cmd (e.g. Ctrl+A, Shift+Enter)
 * type TEXT             type text into the focused screen
 * click X Y | click LABEL   click at a GUI position, or on a widget or drawn text by its label
 * scroll AMOUNT [X Y]   scroll the mouse wheel (positive is up)
 * clipboard TEXT        put text on the clipboard
 * drop PATH...          drop files on the window
 * chat TEXT             send a chat line; /... runs a client command or a server command
 * setblock|fill|tp|gamemode ...   the server commands, run as the player (an operator)
 * litematica place FILE X Y Z     load schematics/FILE in Litematica and place it at X Y Z
 * litematica area X1 Y1 Z1 X2 Y2 Z2   set Litematica's area selection to that box
 * screen                print the screen now
 * wait N                let N ticks pass
 * quit                  leave the world and stop the client
 * </pre>
 */
public final class Host {
    private static final long TICK_NANOS = 50_000_000L;

    private final Minecraft mc;
    private final World world;
    private final PrintStream out;
    private final StringBuilder transcript = new StringBuilder();
    private @Nullable GuiGraphicsExtractor frame;
    private String hudText = "";
    private @Nullable String shownScreen;
    private @Nullable Component shownOverlay;
    private int shownPlayerMessages;
    private int mouseX = -1;
    private int mouseY = -1;
    private long nextTick;
    private long ticks;
    private boolean stopped;
    private boolean realTime = true;

    private Host(Minecraft mc, World world, PrintStream out) {
        this.mc = mc;
        this.world = world;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        int port = 8765;
        boolean backend = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--backend" -> backend = true;
                case "--port" -> port = Integer.parseInt(args[++i]);
                default -> gameDir = Path.of(args[i]);
            }
        }
        // Standard output carries only what the player sees; logs (the backend's too) go to standard error.
        PrintStream out = System.out;
        System.setOut(System.err);
        StandinBackend b = backend ? StandinBackend.start(port) : null;
        int code = 0;
        try {
            Host host = start(gameDir, b != null ? b.port() : port, out);
            BlockingQueue<String> input = new LinkedBlockingQueue<>();
            Thread.ofPlatform().daemon().name("stdin").start(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) input.add(l);
                } catch (java.io.IOException e) {
                    // standard input closed: as at its end
                }
                input.add("quit");
            });
            while (!host.stopped) {
                String l = input.poll();
                if (l != null) host.line(l);
                else host.tick();
            }
        } catch (RuntimeException | Error e) {
            out.println("[crash] " + e);
            e.printStackTrace();
            code = 1;
        } finally {
            if (b != null) b.stop();
        }
        // The mods' connections may hold threads open; the game ends its process on quit too.
        System.exit(code);
    }

    /**
     * Starts the client on the calling thread (it becomes the client thread) with the game folder
     * and backend port, and joins the world. Ticks run as input lines are fed with {@link #line}.
     */
    public static Host start(Path gameDir, int port) throws Exception {
        return start(gameDir, port, System.out);
    }

    private static Host start(Path gameDir, int port, PrintStream out) throws Exception {
        // The game's state is process-wide (events, registries, the client instance): one client a process.
        if (Minecraft.isStarted()) throw new IllegalStateException("a client already runs in this process");
        gameDir = gameDir.toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        FabricLoader.setGameDir(gameDir);
        Path config = FabricLoader.getInstance().getConfigDir().resolve("architect.json");
        if (!Files.exists(config)) {
            JsonObject c = new JsonObject();
            c.addProperty("backendUrl", "ws://127.0.0.1:" + port + "/ws");
            c.addProperty("shareServiceUrl", "http://127.0.0.1:" + port);
            c.addProperty("token", "dev");
            Files.writeString(config, new GsonBuilder().setPrettyPrinting().create().toJson(c));
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Mixins.load(cl);
        // A player signed in with the launcher (an account and its access token); the session
        // service stand-in accepts its joins, as the live one accepts a signed-in account's.
        Minecraft mc = new Minecraft(gameDir, new User("Player", UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "mc-session-token"));
        mc.setServices(new Services((profile, token, serverId) -> { }));
        for (URL mod : Collections.list(cl.getResources("fabric.mod.json"))) {
            JsonObject entrypoints = Mixins.json(mod).getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                ((ClientModInitializer) Class.forName(name, true, cl).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        Host host = new Host(mc, new World(mc, gameDir, "New World"), out);
        host.world.join();
        host.print("[host] joined \"New World\" as " + mc.getUser().getName() + "; backend port " + port);
        return host;
    }

    /** Plays one input line, then lets a tick pass (or N for "wait N"). */
    public void line(String input) {
        String in = input.strip();
        if (in.isEmpty() || in.startsWith("#") || stopped) return;
        print("> " + in);
        int sp = in.indexOf(' ');
        String verb = (sp < 0 ? in : in.substring(0, sp)).toLowerCase(Locale.ROOT);
        String arg = sp < 0 ? "" : in.substring(sp + 1);
        try {
            switch (verb) {
                case "press" -> press(arg);
                case "key" -> key(arg);
                case "type" -> {
                    Screen s = screenOrSay();
                    if (s != null) arg.codePoints().forEach(c -> s.charTyped(new CharacterEvent(c, 0)));
                }
                case "click" -> click(arg);
                case "scroll" -> scroll(arg);
                case "clipboard" -> mc.keyboardHandler.setClipboard(arg);
                case "drop" -> {
                    Screen s = screenOrSay();
                    List<Path> paths = new ArrayList<>();
                    for (String p : arg.split("\\s+")) paths.add(Path.of(p).toAbsolutePath());
                    if (s != null) s.onFilesDrop(paths);
                }
                case "chat" -> chat(arg);
                case "setblock", "fill", "tp", "teleport", "gamemode" -> chat("/" + in);
                case "litematica" -> litematica(arg.strip().split("\\s+"));
                case "screen" -> shownScreen = "\0"; // printed again below
                case "wait" -> {
                    for (int n = Integer.parseInt(arg.strip()); n > 1; n--) tick();
                }
                case "quit" -> {
                    quit();
                    return;
                }
                default -> print("[host] unknown input; use press, key, type, click, scroll, clipboard, drop, chat,"
                        + " setblock, fill, tp, gamemode, litematica, screen, wait, quit");
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            print("[host] could not read \"" + in + "\": " + e.getMessage());
        }
        tick();
        printScreen();
    }

    /** The open screen's drawn text in reading order as last drawn, or "" with no screen open. */
    public String screenText() {
        return frame == null ? "" : frame.screenText();
    }

    /** Everything printed so far. */
    public String transcript() {
        return transcript.toString();
    }

    /** Lets ticks run as fast as the client manages, not 20 a second: for tests that need game time, not wall time. */
    public void unthrottle() {
        realTime = false;
    }

    /** Leaves the world and stops the client (the stopping event); input is ignored afterwards. */
    public void quit() {
        if (stopped) return;
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        world.leave();
        drainOutput();
        stopped = true;
        print("[host] stopped");
    }

    /** One client tick, at most 20 a second: the server, the client's tick, a frame, then what it showed. */
    private void tick() {
        long now = System.nanoTime();
        if (realTime && nextTick > now) LockSupport.parkNanos(nextTick - now);
        nextTick = Math.max(now, nextTick) + TICK_NANOS;
        world.tick();
        // In singleplayer a pause screen (the game menu, say) stops the world's clock.
        mc.setPaused(mc.gui.screen() != null && mc.gui.screen().isPauseScreen());
        mc.tick();
        render();
        drainOutput();
        if (++ticks % 20 == 0) printScreen();
    }

    /** Draws the HUD and the open screen, each to its own surface, as the game draws a frame. */
    private void render() {
        Window w = mc.getWindow();
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        if (!mc.options.hideGui) HudElementRegistry.renderAll(hud, DeltaTracker.ONE);
        String h = hud.screenText().strip();
        if (!h.equals(hudText) && !h.isEmpty()) print("[hud] " + h.replace("\n", " | "));
        hudText = h;
        Screen s = mc.gui.screen();
        frame = null;
        if (s != null) {
            frame = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
            s.extractRenderStateWithTooltipAndSubtitles(frame, mouseX, mouseY, 1f);
        }
    }

    /** Prints the chat lines, action bar, toasts, sounds and opened URIs since the last tick. */
    private void drainOutput() {
        for (Component c : mc.gui.hud.getChat().drainMessages()) print("[chat] " + chatLine(c));
        if (mc.player != null) {
            List<Component> shown = mc.player.shownMessages();
            while (shownPlayerMessages < shown.size()) print("[chat] " + chatLine(shown.get(shownPlayerMessages++)));
            Component overlay = mc.player.overlayMessage();
            if (overlay != null && overlay != shownOverlay) print("[actionbar] " + overlay.getString());
            shownOverlay = overlay;
        }
        for (Toast t : mc.gui.toastManager().drainAdded()) {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(t.width(), t.height());
            t.extractRenderState(g, mc.font, 0, 0);
            print("[toast] " + g.screenText().strip().replaceAll("\\s*\n\\s*", " | "));
        }
        for (SoundInstance s : mc.getSoundManager().drainPlayed()) print("[sound] " + s.getIdentifier());
        for (java.net.URI u : Blaze3D.drainOpenedUris()) print("[browser] " + u);
    }

    /** Prints the open screen when its text changed since it was last printed. */
    private void printScreen() {
        Screen s = mc.gui.screen();
        String now = s == null ? "" : "--- screen " + s.getClass().getSimpleName() + " ---\n" + dedent(screenText()) + "---";
        if (now.equals(shownScreen)) return;
        if (s == null && shownScreen != null && !shownScreen.isEmpty()) print("--- no screen ---");
        else if (s != null) print(now);
        shownScreen = now;
    }

    /** The text without the blank columns all its lines start with (a screen may draw on the right half only). */
    private static String dedent(String text) {
        int cut = text.lines().filter(l -> !l.isBlank()).mapToInt(l -> l.length() - l.stripLeading().length()).min().orElse(0);
        StringBuilder b = new StringBuilder();
        text.lines().forEach(l -> b.append(l.substring(Math.min(cut, l.length()))).append('\n'));
        return b.toString();
    }

    /** A chat line's text, with its clickable parts and what clicking them does. */
    private static String chatLine(Component c) {
        StringBuilder b = new StringBuilder(c.getString());
        c.visit((style, text) -> {
            ClickEvent e = style.getClickEvent();
            if (e instanceof ClickEvent.RunCommand r) b.append("  {click \"").append(text).append("\": runs ").append(r.command()).append('}');
            else if (e instanceof ClickEvent.OpenUrl u) b.append("  {click \"").append(text).append("\": opens ").append(u.uri()).append('}');
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return b.toString();
    }

    /** Presses the key a key mapping is bound to; the name may be the mapping's full name or its end. */
    private void press(String name) {
        for (KeyMapping k : mc.options.keyMappings) {
            if (k.getName().endsWith(name)) {
                keyDown(k.getKey().getValue(), 0);
                return;
            }
        }
        print("[host] no key mapping named " + name);
    }

    private void key(String spec) {
        int mods = 0;
        int code = -1;
        for (String part : spec.strip().split("\\+")) {
            switch (part.toLowerCase(Locale.ROOT)) {
                case "shift" -> mods |= 0x1;
                case "ctrl", "control" -> mods |= 0x40;
                case "alt", "option" -> mods |= 0x100;
                case "cmd", "super", "meta" -> mods |= 0x400;
                default -> code = keyCode(part);
            }
        }
        if (code < 0) print("[host] unknown key " + spec);
        else keyDown(code, mods);
    }

    /**
     * A key press: to the open screen; with none open, a click of each key mapping bound to the
     * key, as the game counts presses made in the world.
     */
    private void keyDown(int code, int mods) {
        Screen s = mc.gui.screen();
        if (s != null) {
            s.keyPressed(new KeyEvent(code, mods));
            // A letter, digit or space key also types its character, unless Ctrl, Alt or Cmd is held.
            int c = code >= 4 && code <= 29 ? ((mods & 0x3) != 0 ? 'A' : 'a') + code - 4
                    : code >= 30 && code <= 38 ? '1' + code - 30 : code == 39 ? '0' : code == 44 ? ' ' : -1;
            if (c >= 0 && (mods & 0xFC0) == 0) s.charTyped(new CharacterEvent(c, mods));
            return;
        }
        for (KeyMapping k : mc.options.keyMappings) {
            if (k.getKey().getType() == InputConstants.Type.KEYBOARD && k.getKey().getValue() == code) {
                k.setDown(true);
                k.setDown(false);
            }
        }
    }

    /** A key's USB HID usage id from its name, or -1. */
    private static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.length() == 1 && n.charAt(0) >= 'a' && n.charAt(0) <= 'z') return 4 + n.charAt(0) - 'a';
        if (n.length() == 1 && n.charAt(0) >= '1' && n.charAt(0) <= '9') return 30 + n.charAt(0) - '1';
        if (n.matches("f([1-9]|1[0-2])")) return 57 + Integer.parseInt(n.substring(1));
        if (n.matches("\\d{2,3}")) return Integer.parseInt(n);
        return switch (n) {
            case "0" -> 39;
            case "enter", "return" -> 40;
            case "escape", "esc" -> 41;
            case "backspace" -> 42;
            case "tab" -> 43;
            case "space" -> 44;
            case "/" -> 56;
            case "insert" -> 73;
            case "home" -> 74;
            case "pageup" -> 75;
            case "delete", "del" -> 76;
            case "end" -> 77;
            case "pagedown" -> 78;
            case "right" -> 79;
            case "left" -> 80;
            case "down" -> 81;
            case "up" -> 82;
            default -> -1;
        };
    }

    /** Clicks the primary button at "X Y", or on the widget labelled so, or on the drawn text containing it. */
    private void click(String arg) {
        Screen s = screenOrSay();
        if (s == null) return;
        String[] xy = arg.strip().split("\\s+");
        if (xy.length == 2 && xy[0].matches("-?\\d+") && xy[1].matches("-?\\d+")) {
            mouseX = Integer.parseInt(xy[0]);
            mouseY = Integer.parseInt(xy[1]);
        } else if (!find(s, arg.strip())) {
            print("[host] nothing labelled \"" + arg.strip() + "\" on the screen");
            return;
        }
        MouseButtonEvent e = new MouseButtonEvent(mouseX, mouseY, MouseButtonEvent.LEFT);
        s.mouseClicked(e, false);
        s.mouseReleased(e);
    }

    /** Points the mouse at the middle of a widget or drawn text labelled {@code label}; false when none. */
    private boolean find(Screen s, String label) {
        for (AbstractWidget w : s.children()) {
            if (w.visible && w.getMessage().getString().strip().equalsIgnoreCase(label)) {
                mouseX = w.getX() + w.getWidth() / 2;
                mouseY = w.getY() + w.getHeight() / 2;
                return true;
            }
        }
        if (frame == null) return false;
        for (GuiGraphicsExtractor.DrawnText t : frame.texts()) {
            int at = t.text().indexOf(label);
            if (at >= 0) {
                mouseX = t.x() + mc.font.width(t.text().substring(0, at)) + mc.font.width(label) / 2;
                mouseY = t.y() + mc.font.lineHeight / 2;
                return true;
            }
        }
        return false;
    }

    private void scroll(String arg) {
        Screen s = screenOrSay();
        if (s == null) return;
        String[] a = arg.strip().split("\\s+");
        if (a.length >= 3) {
            mouseX = Integer.parseInt(a[1]);
            mouseY = Integer.parseInt(a[2]);
        } else if (mouseX < 0) {
            mouseX = s.width / 2;
            mouseY = s.height / 2;
        }
        s.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(a[0]));
    }

    /**
     * The player's use of Litematica: "place FILE X Y Z" loads FILE from the game folder's
     * schematics/ and places it at X Y Z, named after the file; "area X1 Y1 Z1 X2 Y2 Z2" sets the
     * selected box of the area selection (made when there is none) to those corners.
     */
    private void litematica(String[] a) {
        switch (a[0]) {
            case "place" -> {
                Path file = FabricLoader.getInstance().getGameDir().resolve("schematics").resolve(a[1]);
                LitematicaSchematic s = SchematicHolder.getInstance().getOrLoad(file);
                if (s == null) {
                    print("[host] Litematica could not load schematics/" + a[1]);
                    return;
                }
                String name = file.getFileName().toString().replaceFirst("\\.litematic$", "");
                DataManager.getSchematicPlacementManager().addSchematicPlacement(
                        SchematicPlacement.createFor(s, pos(a, 2), name, true, true), true);
            }
            case "area" -> {
                AreaSelection selection = DataManager.getSelectionManager().getOrCreateCurrentSelection();
                Box box = selection.getSelectedSubRegionBox();
                if (box == null) selection.addSubRegionBox(box = new Box(), true);
                box.setPos1(pos(a, 1));
                box.setPos2(pos(a, 4));
            }
            default -> print("[host] use litematica place FILE X Y Z, or litematica area X1 Y1 Z1 X2 Y2 Z2");
        }
    }

    private static BlockPos pos(String[] a, int at) {
        return new BlockPos(Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2]));
    }

    /**
     * What the chat screen does with a sent line: a slash command goes to the client commands
     * when one of that name is registered, else to the server; other text is sent as chat.
     */
    private void chat(String line) {
        if (mc.player == null) return;
        if (!line.startsWith("/")) {
            mc.player.connection.sendChat(line);
            return;
        }
        String command = line.substring(1);
        CommandDispatcher<FabricClientCommandSource> d = ClientCommands.getActiveDispatcher();
        String root = command.split(" ", 2)[0];
        if (d == null || d.getRoot().getChild(root) == null) {
            mc.player.connection.sendCommand(command);
            return;
        }
        FabricClientCommandSource source = FabricClientCommandSource.of(mc);
        try {
            d.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
    }

    private @Nullable Screen screenOrSay() {
        Screen s = mc.gui.screen();
        if (s == null) print("[host] no screen is open");
        return s;
    }

    private void print(String s) {
        out.println(s);
        transcript.append(s).append('\n');
    }
}
