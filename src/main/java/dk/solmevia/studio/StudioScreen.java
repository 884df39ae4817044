package dk.solmevia.studio;

import dk.solmevia.ArchitectClient;
import dk.solmevia.ArchitectSession;
import dk.solmevia.net.ConnectionStatus;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.ui.CardScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Lists the Private Studio's items, each with open and dismiss actions. */
public final class StudioScreen extends CardScreen {

    /** Rows visible at once; the rest is reached by scrolling. */
    private static final int MAX_ROWS = 5;

    /** How many blocks in front of the player an opened item is placed. */
    static final int OPEN_DISTANCE = 4;

    private final ArchitectSession session;
    private final StudioClient client;
    /**
     * Removes this screen's listener. It is null while not subscribed.
     */
    private @Nullable Runnable unsubscribe;
    /** Whether the list has already been requested by this screen. */
    private boolean requested;

    /** First visible row in the scrolled list. */
    private int offset;

    public StudioScreen(@Nullable Screen parent, ArchitectSession session, StudioClient client) {
        super(c("architect.studio.title"), parent);
        this.session = session;
        this.client = client;
    }

    @Override
    protected void subscribe() {
        // Each fresh list rebuilds the screen, which moves it from loading to rows or empty.
        unsubscribe = client.addListener(items -> rebuildWidgets());
    }

    @Override
    protected void unsubscribe() {
        if (unsubscribe != null) {
            unsubscribe.run();
            // Nulled so a second unsubscribe does nothing.
            unsubscribe = null;
        }
    }

    @Override
    protected void build() {
        if (session.status() != ConnectionStatus.CONNECTED) {
            String key = session.access().needsLogin()
                    ? "architect.studio.signed_out" : "architect.error.not_connected";
            line(c(key), 0xFFFF6B5E);
        } else {
            // build runs again on every rebuild, such as after scrolling or a fresh list. The flag
            // limits the request to one per screen.
            if (!requested) {
                requested = true;
                client.requestList();
            }

            List<ServerMessage.StudioItem> items = client.items();
            if (!client.loaded()) {
                line(c("architect.studio.loading"), 0xFFA9B0B8);
            } else if (items.isEmpty()) {
                line(c("architect.studio.empty"), 0xFFA9B0B8);
            } else {
                // Clamps an offset left stale by scrolling or by a shorter list. Example: with 7
                // items, an offset of 4 becomes 2. With 5 items or fewer, size minus MAX_ROWS is
                // negative and the offset becomes 0.
                offset = Math.max(0, Math.min(offset, items.size() - MAX_ROWS));
                int end = Math.min(items.size(), offset + MAX_ROWS);
                for (int i = offset; i < end; i++) {
                    row(items.get(i));
                }
                if (items.size() > MAX_ROWS) {
                    // Shows a one-based range: offset 2 of 7 items gives 3, 7, 7.
                    line(c("architect.studio.more", offset + 1, end, items.size()), 0xFFA9B0B8);
                }
            }
        }
        gap(2);
        reserveStatus();
        button(c("architect.studio.close"), b -> onClose());
    }

    /**
     * One item: its name, a line with version, size and block count, then the open and dismiss buttons.
     */
    private void row(ServerMessage.StudioItem item) {
        line(Component.literal(item.name()), 0xFFFFFFFF);
        line(c("architect.studio.row",
                item.version(), StudioClient.size(item), item.blocks()), 0xFFA9B0B8);

        // Only the id is captured by the button handlers.
        String id = item.sendId();
        row(new Component[]{
                        c("architect.studio.open_here"),
                        c("architect.studio.dismiss")},
                new Button.OnPress[]{
                        b -> open(id),
                        b -> dismiss(id)});
        gap(2);
    }

    /**
     * Places a studio item a few blocks ahead of the player, then opens the terminal.
     * Returns true if the message was actually sent.
     */
    public boolean open(String sendId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            setStatus(c("architect.studio.no_world"), true);
            return false;
        }
        // The block OPEN_DISTANCE steps from the player's block, in the direction the player
        // faces.
        BlockPos at = mc.player.blockPosition()
                .relative(mc.player.getDirection(), OPEN_DISTANCE);
        boolean sent = client.open(sendId, at.getX(), at.getY(), at.getZ());
        if (!sent) {
            setStatus(c("architect.error.not_connected"), true);
            return false;
        }
        // The terminal opens only once the open frame was sent.
        ArchitectClient.openTerminal(mc);
        return true;
    }

    /** Asks the server to dismiss an item; shows a status line if it could not be sent. */
    public void dismiss(String sendId) {
        if (!client.dismiss(sendId)) {
            setStatus(c("architect.error.not_connected"), true);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // With MAX_ROWS items or fewer, the scroll is passed on to the parent screen.
        if (client.items().size() > MAX_ROWS) {
            // Moves one row per event, whatever the wheel delta. A positive dy moves toward the
            // first row. No bounds are checked here; build clamps the offset.
            offset -= (int) Math.signum(dy);
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    /** The items currently known to the client. */
    public List<ServerMessage.StudioItem> items() {
        return client.items();
    }
}
