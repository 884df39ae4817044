package dk.solmevia.capture;

import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The pending attachments and their rules: count caps, image cap, character budget.
 * A failed admission always names what blocked it.
 */
public final class PendingAttachments {
    private final List<Attachment> items = new ArrayList<>();
    private final int maxCount;
    private final long maxChars;

    /** 5 attachments and an 11 MiB character budget. */
    public PendingAttachments() {
        // 11,534,336 = 11 × 1,048,576 characters.
        this(5, 11534336L);
    }

    PendingAttachments(int maxCount, long maxChars) {
        this.maxCount = maxCount;
        this.maxChars = maxChars;
    }

    /** Admit {@code a}, or say why not. */
    public @Nullable Tr add(Attachment a) {
        // The checks run in this order: count, then images, then characters. The first failing
        // rule is the one reported.
        if (items.size() >= maxCount)
            return Tr.of("architect.attach.too_many", maxCount);
        // The image cap is always 3, whatever maxCount is.
        if (PlayerImages.counts(a) && images() >= 3)
            return Tr.of("architect.attach.too_many_images", 3);
        // The message reports maxChars*3/4 in bytes; the default gives 8,650,752 bytes.
        if (chars() + a.frameChars() > maxChars)
            return Tr.of("architect.attach.total_too_big",
                         a.name() != null ? a.name() : Tr.of("architect.attach.the_file"),
                         Attachment.humanBytes(maxChars * 3 / 4));
        items.add(a);
        return null;
    }

    public List<Attachment> items() {
        // A read-only live view: it reflects later adds and removes.
        return Collections.unmodifiableList(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    /** Remove by index; out-of-range is a no-op. */
    public boolean remove(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            return true;
        }
        return false;
    }

    /** Remove what was sent, matched by identity. */
    public void removeSent(Collection<Attachment> sent) {
        // Matches by identity, so an equal but distinct attachment stays pending.
        items.removeIf(a -> sent.stream().anyMatch(s -> s == a));
    }

    public void clear() {
        items.clear();
    }

    /** Number of attachments that count toward the image limit. */
    public int images() {
        int n = 0;
        for (var a : items) if (PlayerImages.counts(a)) n++;
        return n;
    }

    /** Whether another image could still be added. */
    public boolean roomForImage() {
        // Mirrors the first two checks in add; the character budget is not checked here.
        return images() < 3 && items.size() < maxCount;
    }

    /** Total characters of all pending attachments. */
    public long chars() {
        long n = 0;
        for (var a : items) n += a.frameChars();
        return n;
    }
}
