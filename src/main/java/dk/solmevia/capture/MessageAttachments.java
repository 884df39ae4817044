package dk.solmevia.capture;

import com.google.gson.JsonArray;

import dk.solmevia.i18n.Tr;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * The attachments one outgoing message carries.
 */
public interface MessageAttachments {

    /**
     * Everything prepared for one outgoing message.
     *
     * @param indicator what to tell the player, or {@code null} when there is nothing to say
     * @param onSent to be run once the message has been sent
     */
    record Batch(List<Attachment> attachments, @Nullable Tr indicator, Runnable onSent) {
        /**
         * One shared instance. Its onSent does nothing, so running it any number of times is
         * harmless.
         */
        public static final Batch EMPTY = new Batch(List.of(), null, () -> {});

        /** The attachments as a JSON array, or {@code null} when empty. */
        public @Nullable JsonArray json() {
            // Null rather than an empty array, so an empty batch contributes no JSON at all.
            if (attachments.isEmpty()) return null;
            var a = new JsonArray();
            for (var at : attachments) a.add(at.toJson());
            return a;
        }
    }

    /** Consumers without attachments: always the empty batch. */
    MessageAttachments NONE = textChars -> CompletableFuture.completedFuture(Batch.EMPTY);

    /**
     * Only implementations that hold player images override this.
     */
    default boolean hasPlayerImages() {
        return false;
    }

    /**
     * Hand over the pending attachments for a draft whose text is {@code textChars} long.
     */
    CompletableFuture<Batch> prepare(int textChars);
}
