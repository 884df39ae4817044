package dk.solmevia.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounded list of recently sent messages with a recall cursor.
 *
 * <p>{@link #previous} steps to older messages, {@link #next} to newer ones;
 * past the newest, {@link #next} returns the in-progress draft stashed when
 * recall started. A message equal to the current newest is not added again.
 */
public final class InputHistory {
    private final int capacity;
    private final List<String> items = new ArrayList<>();
    private int index;       // cursor: items.size() == synthetic draft slot
    private String draft = "";

    public InputHistory(int capacity) {
        this.capacity = capacity;
    }

    /** Records a sent message: append to the tail (oldest evicted past capacity), ignoring
     *  blanks and consecutive repeats, then reset the recall cursor to the draft slot. */
    public void add(String text) {
        if (!text.isBlank() && (items.isEmpty() || !items.get(items.size() - 1).equals(text))) {
            items.add(text);
            // Entries are appended at the end and the oldest is removed from the front. With
            // capacity 0 nothing is kept.
            if (items.size() > capacity) items.remove(0);
        }
        // Blank and repeated messages still reset recall to the draft slot and discard the stashed
        // draft.
        index = items.size();
        draft = "";
    }

    /** One step back (up). Stashes {@code current} as the draft on the first step from the
     *  draft slot, then returns the message one step older; null once at the oldest. */
    public String previous(String current) {
        // At the oldest entry, and on an empty history, this returns null without moving.
        if (index == 0) return null;
        // The draft is stashed only when leaving the draft slot, so stepping down past the newest
        // returns the unsent text.
        if (index == items.size()) draft = current;
        index--;
        return items.get(index);
    }

    /** One step forward (down). Returns the message one step newer, or the stashed draft
     *  once past the newest; null when already at the draft. */
    public String next() {
        if (index >= items.size()) return null;
        index++;
        return index == items.size() ? draft : items.get(index);
    }

    public int size() { return items.size(); }
}
