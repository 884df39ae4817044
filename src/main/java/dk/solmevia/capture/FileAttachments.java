package dk.solmevia.capture;

import com.google.gson.JsonObject;

import dk.solmevia.i18n.Tr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;

/**
 * Picked and pasted files turned into attachments.
 *
 * <ul>
 *   <li><b>.litematic</b> — must be GZIP ({@code 1F 8B}) and is forwarded
 *       as data, without image processing.</li>
 *   <li><b>.png .jpg .jpeg</b> — decoded through {@link ImageOps}, scaled
 *       down and re-encoded.</li>
 *   <li><b>.webp</b> — only the RIFF container is read, enough for
 *       dimensions, and the bytes are forwarded untouched.</li>
 * </ul>
 *
 * <p>Sizes are checked before the file is read.
 */
public final class FileAttachments {

    /** A file that cannot become an attachment. {@link #text} says why. */
    public static final class RejectedException extends Exception {
        private final Tr text;
        /**
         * The exception message is the English form of the same text.
         */
        public RejectedException(Tr text) { super(text.english()); this.text = text; }
        public Tr text() { return text; }
    }

    private FileAttachments() {}

    /** True when the name has an extension this class can turn into an attachment. */
    public static boolean isSupportedName(String fileName) { return kindOf(fileName) != null; }

    /** Builds an attachment from a file, or rejects it with a reason. */
    public static Attachment load(Path file) throws RejectedException {
        // A path with no file name, such as a root, is reported as "file".
        String name = file.getFileName() == null ? "file" : file.getFileName().toString();
        String kind = kindOf(name);
        // The extension is checked before the disk is touched at all.
        if (kind == null) throw new RejectedException(Tr.of("architect.attach.unsupported", name));

        long size;
        try {
            // This rejection is not an IOException, so it passes through the catch below
            // unchanged. Directories and other non-regular files are rejected here.
            if (!Files.isRegularFile(file)) throw new RejectedException(Tr.of("architect.attach.not_a_file", name));
            size = Files.size(file);
        } catch (IOException e) {
            throw new RejectedException(Tr.of("architect.attach.unreadable", name));
        }
        // The limits are 8 MiB for litematic, 3.75 MiB (3932160 = 3.75 × 1048576) for webp, and 20
        // MiB for the other images.
        long limit = switch (kind) {
            case "litematic" -> 8388608L;
            case "webp" -> 3932160L;
            default -> 20971520L;
        };
        // The size is checked before readAllBytes, so an oversized file is never loaded into
        // memory.
        if (size > limit) {
            throw new RejectedException(Tr.of("architect.attach.too_big",
                    name, Attachment.humanBytes(size), Attachment.humanBytes(limit)));
        }

        byte[] data;
        try { data = Files.readAllBytes(file); }
        catch (IOException e) { throw new RejectedException(Tr.of("architect.attach.unreadable", name)); }

        return switch (kind) {
            case "litematic" -> litematic(name, data);
            case "webp" -> webp(name, data);
            default -> image(name, data);
        };
    }

    /** Checks the GZIP magic as well as the extension. */
    static Attachment litematic(String name, byte[] data) throws RejectedException {
        // Bytes are signed in Java, so they are masked before being compared with 0x1f and 0x8b.
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            throw new RejectedException(Tr.of("architect.attach.bad_litematic", name));
        }
        return new Attachment("litematic", "application/x-litematic",
                Base64.getEncoder().encodeToString(data), name, 0, 0, data.length, null);
    }

    static Attachment image(String name, byte[] data) throws RejectedException {
        ImageOps.Pixels px;
        try {
            px = ImageOps.decode(data);
        } catch (IOException | RuntimeException e) {
            throw new RejectedException(Tr.of("architect.attach.bad_image", name));
        }
        ImageOps.Size s = ImageOps.fit(px.width(), px.height(), 1024, 0);
        int[] scaled = ImageOps.downscale(px.rgb(), px.width(), px.height(), s.width(), s.height());
        ImageOps.Encoded enc;
        try {
            enc = ImageOps.smallerOfJpegPng(scaled, s.width(), s.height());
        } catch (IOException e) {
            throw new RejectedException(Tr.of("architect.attach.encode_failed", name));
        }
        var extra = new JsonObject();
        extra.addProperty("source", "file");
        // The dimensions from before scaling are recorded next to the scaled ones.
        extra.addProperty("original_width", px.sourceWidth());
        extra.addProperty("original_height", px.sourceHeight());
        return new Attachment("image", enc.mediaType(),
                Base64.getEncoder().encodeToString(enc.data()), name,
                s.width(), s.height(), enc.data().length, extra);
    }

    static Attachment webp(String name, byte[] data) throws RejectedException {
        ImageOps.Size s = webpSize(data);
        if (s == null) throw new RejectedException(Tr.of("architect.attach.bad_webp", name));
        // Forwarded verbatim, without re-encoding.
        var extra = new JsonObject();
        extra.addProperty("source", "file");
        return new Attachment("image", "image/webp", Base64.getEncoder().encodeToString(data), name,
                s.width(), s.height(), data.length, extra);
    }

    /** Dimensions of a .webp from its container alone, or null if it is not one. */
    static ImageOps.Size webpSize(byte[] d) {
        // Thirty bytes cover every header offset read below, the highest being 29, so no branch
        // can index past the end.
        if (d.length < 30 || !ascii(d, 0, "RIFF") || !ascii(d, 8, "WEBP")) return null;
        if (ascii(d, 12, "VP8X")) {
            // VP8X stores width − 1 and height − 1 as 24-bit little-endian values. For example,
            // bytes FF 03 00 give 1023 + 1 = 1024.
            int w = 1 + (u8(d, 24) | u8(d, 25) << 8 | u8(d, 26) << 16);
            int h = 1 + (u8(d, 27) | u8(d, 28) << 8 | u8(d, 29) << 16);
            return new ImageOps.Size(w, h);
        }
        if (ascii(d, 12, "VP8L")) {
            if (u8(d, 20) != 0x2f) return null;   // lossless signature byte
            // Two 14-bit fields, each holding size − 1, packed little-endian. If the low 14 bits
            // are 0x3FF, the width is 1024.
            int bits = u8(d, 21) | u8(d, 22) << 8 | u8(d, 23) << 16 | u8(d, 24) << 24;
            return new ImageOps.Size(1 + (bits & 0x3fff), 1 + ((bits >>> 14) & 0x3fff));
        }
        if (ascii(d, 12, "VP8 ")) {
            // 9D 01 2A marks a VP8 key frame. Without it the dimension bytes below mean nothing.
            if (u8(d, 23) != 0x9d || u8(d, 24) != 0x01 || u8(d, 25) != 0x2a) return null;
            // The top two bits of each 16-bit field are masked off, leaving a 14-bit size.
            int w = (u8(d, 26) | u8(d, 27) << 8) & 0x3fff;
            int h = (u8(d, 28) | u8(d, 29) << 8) & 0x3fff;
            // A zero width or height is treated as not a webp.
            return w > 0 && h > 0 ? new ImageOps.Size(w, h) : null;
        }
        return null;
    }

    private static String kindOf(String fileName) {
        // Locale.ROOT makes ".PNG" and ".Jpeg" match whatever the default locale is.
        String n = fileName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".litematic")) return "litematic";
        if (n.endsWith(".webp")) return "webp";
        if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image";
        return null;
    }

    private static boolean ascii(byte[] d, int off, String s) {
        // The caller must make sure off + s.length() is within d. webpSize's 30-byte check does
        // this.
        for (int i = 0; i < s.length(); i++) if (d[off + i] != (byte) s.charAt(i)) return false;
        return true;
    }

    /**
     * Returns the byte as unsigned, 0 to 255.
     */
    private static int u8(byte[] d, int i) { return d[i] & 0xff; }
}
