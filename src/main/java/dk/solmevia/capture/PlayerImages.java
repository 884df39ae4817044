package dk.solmevia.capture;

import com.google.gson.JsonObject;

import dk.solmevia.i18n.Tr;

import java.io.IOException;
import java.util.Base64;

import org.jspecify.annotations.Nullable;

/**
 * Player-added images, the {@code image} attachment kind. Raw bytes from a file or a page go through
 * {@link #fromBytes}, which produces one {@link Attachment} shape.
 *
 * <p>Player metadata rides in the attachment's {@code extra}:
 * {@code {"source":…, "origin_host":…, "original_width":…, "original_height":…}}.
 */
public final class PlayerImages {

    /** Where a player image came from, the {@code extra.source} vocabulary. */
    public static final String VIEW = "view";

    public static final String CLIPBOARD = "clipboard";
    public static final String URL = "url";
    public static final String FILE = "file";

    /** Up to three images may be stacked on one chat message. */
    public static final int MAX_PER_MESSAGE = 3;

    /** Ceiling for an image read off the clipboard (64 MiB). */
    public static final long MAX_CLIPBOARD_BYTES = 64L * 1024 * 1024;

    /** Longest side of a tray thumbnail, in pixels. */
    public static final int THUMB_LONG_SIDE = 96;

    private PlayerImages() {
    }

    /**
     * A page or file handed over as image bytes. A WebP passes through unprocessed after a size check; anything else
     * is decoded and re-encoded. {@code source} is {@link #URL} or {@link #FILE}.
     */
    public static Attachment fromBytes(byte[] raw, String source, @org.jspecify.annotations.Nullable String originHost)
            throws FileAttachments.RejectedException {
        // Error messages name the origin host when one is known, and otherwise the source tag.
        String label = originHost != null ? originHost : source;
        // A WebP is recognised from its bytes and skips decoding, so this raw limit is its only
        // gate: 3,932,160 bytes, which is 3.75 MiB.
        if (FileAttachments.webpSize(raw) != null) {
            if (raw.length > 3932160L) {
                throw new FileAttachments.RejectedException(
                        Tr.of("architect.attach.too_big", label, Attachment.humanBytes(raw.length), Attachment.humanBytes(3932160L)));
            }
            // Nothing is resized here, so the original width and height in extra equal the
            // attachment's own.
            Attachment w = FileAttachments.webp(label, raw);
            // re-stamp as the image kind with the player metadata
            return new Attachment("image", w.mediaType(), w.data(), originHost, w.width(), w.height(), w.bytes(), extra(source, originHost, w.width(), w.height()));
        }
        ImageOps.Pixels px;
        // Any decode failure, checked or runtime, reaches the player as a bad-image rejection
        // instead of escaping.
        try {
            px = ImageOps.decode(raw);
        } catch (IOException | RuntimeException e) {
            throw new FileAttachments.RejectedException(Tr.of("architect.attach.bad_image", label));
        }
        return encode(px, source, originHost);
    }

    /** Scales to at most 1024 px on the long side and keeps the smaller of a JPEG and a PNG encoding. */
    static Attachment encode(ImageOps.Pixels px, String source, @org.jspecify.annotations.Nullable String originHost) throws FileAttachments.RejectedException {
        // Both encodings come from the same scaled pixels. Extra keeps
        // px.sourceWidth/sourceHeight, so a 4000x3000 source stored smaller still reports
        // 4000x3000.
        ImageOps.Size s = ImageOps.fit(px.width(), px.height(), 1024, 0);
        int[] scaled = ImageOps.downscale(px.rgb(), px.width(), px.height(), s.width(), s.height());
        ImageOps.Encoded enc;
        try {
            enc = ImageOps.smallerOfJpegPng(scaled, s.width(), s.height());
        } catch (IOException e) {
            throw new FileAttachments.RejectedException(Tr.of("architect.attach.encode_failed", originHost != null ? originHost : source));
        }
        return new Attachment("image", enc.mediaType(), Base64.getEncoder().encodeToString(enc.data()), originHost, s.width(), s.height(), enc.data().length, extra(source, originHost, px.sourceWidth(), px.sourceHeight()));
    }

    private static JsonObject extra(String source, @org.jspecify.annotations.Nullable String originHost, int originalW, int originalH) {
        JsonObject extra = new JsonObject();
        extra.addProperty("source", source);
        if (originHost != null) {
            extra.addProperty("origin_host", originHost);
        }
        // The width/height on the attachment itself may be the post-resize dimension; keep the original's too.
        extra.addProperty("original_width", originalW);
        extra.addProperty("original_height", originalH);
        return extra;
    }

    /** The {@code extra.source} of an attachment, or null if it has none. */
    public static @org.jspecify.annotations.Nullable String sourceOf(Attachment a) {
        JsonObject e = a.extra();
        // A missing extra, a missing key, or a non-primitive value such as an object, an array or
        // JSON null all give null instead of throwing.
        return e != null && e.has("source") && e.get("source").isJsonPrimitive() ? e.get("source").getAsString() : null;
    }

    /** Whether an attachment counts toward {@link #MAX_PER_MESSAGE}. */
    public static boolean counts(Attachment a) {
        // Only the image kind counts, so screenshot attachments never take one of the three slots.
        return "image".equals(a.kind());
    }

    /** A tray thumbnail: a small grid of RGB pixels, row-major. */
    public record Thumb(int[] rgb, int width, int height) {
    }

    /**
     * Make a small preview from an attachment's own bytes. Returns null for anything that is not a JPEG or PNG image
     * or screenshot, or that fails to decode, so a caller can ask blindly about every attachment it holds.
     */
    public static @org.jspecify.annotations.Nullable Thumb thumbOf(Attachment a) {
        // Screenshots are previewed too, although counts ignores them.
        if (!"image".equals(a.kind()) && !"screenshot".equals(a.kind())) {
            return null;
        }
        if (!a.mediaType().equals("image/jpeg") && !a.mediaType().equals("image/png")) {
            return null; // only JPEG and PNG are previewed
        }
        // Bad base64 throws IllegalArgumentException from the decoder. It is caught together with
        // decode errors, so the caller only ever sees null.
        try {
            ImageOps.Pixels px = ImageOps.decode(Base64.getDecoder().decode(a.data()));
            return thumb(px);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static Thumb thumb(ImageOps.Pixels px) {
        // This uses the same fit as full images, capped at THUMB_LONG_SIDE. The Thumb holds the
        // scaled grid, not the source size.
        ImageOps.Size s = ImageOps.fit(px.width(), px.height(), THUMB_LONG_SIDE, 0);
        return new Thumb(ImageOps.downscale(px.rgb(), px.width(), px.height(), s.width(), s.height()), s.width(), s.height());
    }
}
