package dk.solmevia.account;

import dk.solmevia.chat.ChatEntry;
import dk.solmevia.chat.Conversation;
import dk.solmevia.i18n.Tr;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** What to say about a credit grant. */
public final class GrantNotice {

    /** Longest cleaned notice text, in characters. */
    public static final int MAX_TEXT = 300;

    private GrantNotice() {
    }

    /**
     * Drops {@code §} formatting codes with the character after them, turns control
     * characters and whitespace runs into single spaces, and caps the length at
     * {@link #MAX_TEXT}.
     */
    public static String clean(@Nullable String raw) {
        // Null cleans to "", which line() treats as no notice.
        if (raw == null) return "";
        var b = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '§') {
                // A trailing § steps past the end and ends the loop.
                i++; // the formatting character goes with it
                continue;
            }
            if (Character.isISOControl(c) || Character.isWhitespace(c)) {
                // Leading whitespace never yields a space, and trailing whitespace is dropped,
                // since the space is written only before the next visible character: "  a \n b  "
                // becomes "a b".
                space = b.length() > 0;
                continue;
            }
            if (space) {
                if (b.length() >= MAX_TEXT - 1) break;
                b.append(' ');
                space = false;
            }
            b.append(c);
            // Checked after appending, so the result is at most MAX_TEXT characters.
            if (b.length() >= MAX_TEXT) break;
        }
        return b.toString();
    }

    /** The grant line, with the cleaned notice when there is one. */
    public static Tr line(int added, @Nullable String notice) {
        String text = clean(notice);
        return text.isEmpty() ? Tr.of("architect.account.grant", added)
                : Tr.of("architect.account.grant.text", added, text);
    }

    /** Shows the grant in the conversation with a dismiss action. */
    public static void show(Conversation conversation, int added,
                            @Nullable String notice) {
        // The action needs the entry it belongs to, which only exists once created,
        // so the callback looks it up in this box later.
        final ChatEntry[] self = new ChatEntry[1];
        // The action runs only when clicked, after self[0] has been set.
        self[0] = conversation.showSystem(null, GrantNotice.line(added, notice),
                ChatEntry.Tone.DONE, List.of(new ChatEntry.Action(
                        Tr.of("architect.account.grant.dismiss"),
                        () -> conversation.retireActions(self[0]))));
    }
}
