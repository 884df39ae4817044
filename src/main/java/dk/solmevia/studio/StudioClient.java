package dk.solmevia.studio;

import dk.solmevia.ArchitectSession;
import dk.solmevia.chat.ChatEntry;
import dk.solmevia.i18n.Tr;
import dk.solmevia.net.Protocol;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.notify.Notifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;

/**
 * The client-side view of the Private Studio.
 *
 * <p>Change notices are coalesced: every change only arms a flag, and {@link #tick()} fires the
 * next refetch at most once every {@link #MIN_GAP_MS}. A change that arrives inside the gap is
 * not lost — it fires once the gap has passed.
 */
public final class StudioClient implements ArchitectSession.TrafficObserver {

    /** Minimum time between two refetches of the list. */
    static final long MIN_GAP_MS = 3000;

    /**
     * Every read and write of the fields below happens with no lock, so all calls are expected on
     * one thread.
     */
    private final ArchitectSession session;
    private final Runnable openList;
    private final BooleanSupplier listOpen;
    private final LongSupplier clock;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** A change arrived that no refetch has answered yet. */
    private boolean pending;
    /** The largest {@code count} among the pending changes — for the nudge. */
    private int pendingCount;
    /** When the list was last refetched. Far in the past (without overflowing the subtraction), so the first one fires. */
    private long lastFlush = Long.MIN_VALUE / 2;

    /**
     * Replaced as a whole by each answer and never changed in place.
     */
    private List<ServerMessage.StudioItem> items = List.of();
    /** True only after the first answer — {@link #items} empty means "not loaded yet", not "no items". */
    private boolean loaded;

    public StudioClient(ArchitectSession session, Runnable openList, BooleanSupplier listOpen) {
        this(session, openList, listOpen, System::currentTimeMillis);
    }

    /** Injectable clock so tests can step through the gap. */
    StudioClient(ArchitectSession session, Runnable openList, BooleanSupplier listOpen,
                 LongSupplier clockMillis) {
        this.session = session;
        this.openList = openList;
        this.listOpen = listOpen;
        this.clock = clockMillis;
    }

    public Runnable addListener(Listener l) {
        listeners.add(l);
        // The returned handle removes this listener. The copy-on-write list lets a listener
        // unsubscribe from inside onList without disturbing the forEach below.
        return () -> listeners.remove(l);
    }

    public List<ServerMessage.StudioItem> items() {
        return items;
    }

    public boolean loaded() {
        return loaded;
    }

    // ---- requests (UI API) ----------------------------------------------------------------
    // Each returns whether the frame was sent.

    public boolean requestList() {
        return session.sendFrame(Protocol.studioList());
    }

    public boolean open(String sendId, int x, int y, int z) {
        return session.sendFrame(Protocol.studioOpen(sendId, x, y, z));
    }

    public boolean dismiss(String sendId) {
        return session.sendFrame(Protocol.studioDismiss(sendId));
    }

    // ---- session wiring -------------------------------------------------------------------

    @Override
    public void onFrame(ServerMessage message) {
        if (message instanceof ServerMessage.StudioListInfo l) {
            items = l.items();
            loaded = true;
            // Runs after items and loaded are set, so a listener that calls items() or loaded()
            // sees the new list.
            listeners.forEach(x -> x.onList(items));
        } else if (message instanceof ServerMessage.StudioChanged c) {
            onChanged(c.count());
        } else if (message instanceof ServerMessage.Welcome) {
            // A new session starts from an empty, unloaded list
            items = List.of();
            // lastFlush is not reset, so the gap still applies to the first refetch of the new
            // session. Clearing pending drops changes that belong to the old session.
            loaded = false;
            pending = false;
            pendingCount = 0;
        }
    }

    // Tool results carry nothing for the studio
    @Override
    public void onToolResult(ServerMessage.ToolCall call, String resultFrame) {
    }

    private void onChanged(int count) {
        pending = true;
        // Keeps the largest count, not the sum: changes with counts 2 and then 5 nudge with 5.
        pendingCount = Math.max(pendingCount, count);
        tick();
    }

    /**
     * Refetches the list if a change is pending and at least {@code MIN_GAP_MS} has passed since
     * the last refetch, and nudges the player unless the list screen is already open.
     * Call every tick.
     */
    public void tick() {
        // Example: flushed at 10000 and a change at 11000, so 1000 < 3000 and it returns. pending
        // stays armed, and the tick at 13000 or later fires it.
        if (!pending || clock.getAsLong() - lastFlush < MIN_GAP_MS) {
            return;
        }

        // Captured before the fields are cleared below.
        int count = pendingCount;
        pending = false;
        pendingCount = 0;
        // The gap restarts and pending is cleared whether or not requestList manages to send the
        // frame.
        lastFlush = clock.getAsLong();
        requestList();

        // With the list screen open the refetch alone updates it; otherwise nudge in chat and with a toast.
        if (count > 0 && !listOpen.getAsBoolean()) {
            session.showSystemMessage(
                    Tr.of("architect.studio.changed", count),
                    List.of(new ChatEntry.Action(Tr.of("architect.studio.open_list"), openList, false)));
            session.notifier().announce(new Notifier.Toast(
                    Tr.of("architect.studio.toast.title"),
                    Tr.of("architect.studio.toast.body", count).resolve(),
                    "architect.notify.open_hint",
                    false));
        }
    }

    // ---- list ------------------------------------------------------------------------------

    /** The size as {@code X×Y×Z}. */
    public static String size(ServerMessage.StudioItem i) {
        // Example: sizes 3, 4 and 5 give "3×4×5".
        return i.sizeX() + "×" + i.sizeY() + "×" + i.sizeZ();
    }

    /** Looks a row up by {@code send_id}, or {@code null} if it is not in the list. */
    public ServerMessage.@Nullable StudioItem find(String sendId) {
        for (ServerMessage.StudioItem i : items) {
            // A null sendId matches no row, so the method returns null.
            if (i.sendId().equals(sendId)) {
                return i;
            }
        }
        return null;
    }

    public interface Listener {
        /** Every fresh list received from the server. */
        void onList(List<ServerMessage.StudioItem> items);
    }
}
