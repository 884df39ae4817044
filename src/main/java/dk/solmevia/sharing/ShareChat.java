package dk.solmevia.sharing;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.core.Vec3i;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a shared build into a chat line so people around you can preview it by its code. The chat
 * sender, the toggle and the clock are injected; a post is limited by a per-instance cooldown.
 */
public final class ShareChat {

    /** Why a post did or didn't happen. */
    public enum Result { SENT, COOLDOWN, DISABLED, NO_CONNECTION, INVALID }

    /** One chat line per minute. */
    public static final long COOLDOWN_MS = 60_000L;

    static final int MAX_CHAT = 256;

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    private final BooleanSupplier enabled;
    private final Predicate<String> chatSender;
    private final LongSupplier clock;

    /**
     * Long.MIN_VALUE means nothing has been posted yet. cooldownLeftMs tests for it first, because
     * MIN_VALUE + COOLDOWN_MS minus a positive clock reading would wrap around to a large positive
     * value.
     */
    private long lastPost = Long.MIN_VALUE;

    ShareChat(BooleanSupplier enabled, Predicate<String> chatSender, LongSupplier clockMillis) {
        this.enabled = enabled;
        this.chatSender = chatSender;
        this.clock = clockMillis;
    }

    /**
     * The chat line for a build, or {@code null} if it can't be posted safely (bad code or geometry,
     * a line that is too long, or one that carries formatting codes or control characters).
     */
    public static @Nullable String text(String code, @Nullable String title, Vec3i size) {
        String c = ShareCodes.normalize(code);
        // A dimension of zero or less makes no sense for a build, so it is rejected along with a
        // bad code.
        if (c == null || size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return null;
        }
        String t = "[Architect] " + SharingProtocol.cleanTitle(title)
                + " (" + size.getX() + "x" + size.getY() + "x" + size.getZ() + ") "
                + ShareCodes.display(c);
        // MAX_CHAT is compared with UTF-16 units. The whole line is checked, so a title that
        // cleanTitle lets through can still fail here.
        return t.length() <= MAX_CHAT && allowedInChat(t) ? t : null;
    }

    /** Post the build to chat, honouring the toggle and the cooldown. */
    public synchronized Result post(String code, @Nullable String title, Vec3i size) {
        if (!enabled.getAsBoolean()) {
            return Result.DISABLED;
        }
        String t = text(code, title, size);
        if (t == null) {
            return Result.INVALID;
        }
        // The toggle and the input are checked before the cooldown, so a bad code reports INVALID
        // rather than COOLDOWN.
        if (cooldownLeftMs() > 0) {
            return Result.COOLDOWN;
        }
        // A failed send returns before lastPost is set, so it doesn't start the cooldown.
        if (!chatSender.test(t)) {
            return Result.NO_CONNECTION;
        }
        // Only a successful send starts the 60 s window.
        lastPost = clock.getAsLong();
        // This can't be null here, because text() already normalized the same code successfully.
        LOG.info("Architect: posted share {} in chat", ShareCodes.display(ShareCodes.normalize(code)));
        return Result.SENT;
    }

    /** Milliseconds left before another post is allowed; 0 when ready. */
    public synchronized long cooldownLeftMs() {
        if (lastPost == Long.MIN_VALUE) {
            return 0L;
        }
        long left = lastPost + COOLDOWN_MS - clock.getAsLong();
        // The clamp keeps the result between 0 and COOLDOWN_MS even if the clock goes backwards.
        // With lastPost 100000 and a clock reading of 30000, left is 130000 and 60000 is returned.
        return Math.max(0L, Math.min(COOLDOWN_MS, left));
    }

    /**
     * A chat-safe line: no {@code §} formatting codes, no control characters and no DEL.
     */
    static boolean allowedInChat(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // ch < ' ' covers the control characters 0x00 to 0x1F.
            if (ch == '§' || ch < ' ' || ch == 0x7F) {
                return false;
            }
        }
        return true;
    }
}
