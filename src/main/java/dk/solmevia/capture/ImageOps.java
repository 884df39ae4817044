package dk.solmevia.capture;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

/**
 * Bounds-checked image decoding, scaling and encoding. Pure java.awt.image, no AWT components —
 * works headless.
 */
public final class ImageOps {

    /** Ceilings applied before and during decoding. */
    static final long MAX_DECODE_PIXELS = 50_000_000; // also bounds the alpha pass
    /**
     * With the 4 bytes of the ARGB copy added per pixel, a 4000×3000 image with a 3-byte raster
     * needs 84,000,000 bytes. That exceeds this 25,165,824-byte budget, so it is read at step 2 as
     * 2000×1500, which needs 21,000,000 bytes.
     */
    static final long MAX_DECODE_BYTES = 24L << 20; // working budget for a full-size decode
    /** Cap on one TIFF strip/tile, checked before decoding. */
    static final long MAX_TIFF_BLOCK_BYTES = 32L << 20;

    public record Size(int width, int height) {}

    /** Encoded bytes plus the MIME type they were compressed as. */
    public record Encoded(String mediaType, byte[] data) {}

    /**
     * RGB pixels at the dimensions they actually have ({@code width × height}), plus the source's
     * native size. They differ only when the read ran at a reduced scale (see {@link #subsampling})
     * — callers must use the pixel dimensions, not the source size, when interpreting the array.
     */
    public record Pixels(
            int[] rgb, int width, int height, int sourceWidth, int sourceHeight) {
        /**
         * Used when the pixels were not subsampled, so the source size equals the pixel size.
         */
        public Pixels(int[] rgb, int width, int height) {
            this(rgb, width, height, width, height);
        }
    }

    private ImageOps() {}

    /**
     * Scaled dimensions needed to fit {@code maxLongSide} and {@code maxWidth}, aspect preserved,
     * rounded and clamped to at least 1px. Never scales up.
     */
    public static Size fit(int w, int h, int maxLongSide, int maxWidth) {
        // A zero or negative limit disables that limit. For example, 4000×3000 with maxLongSide
        // 2000 and maxWidth 1600 gives the scale min(0.5, 0.4) = 0.4, so the result is 1600×1200.
        if (w <= 0 || h <= 0) throw new IllegalArgumentException("empty image " + w + "x" + h);
        double s = 1.0;
        int longSide = Math.max(w, h);
        if (maxLongSide > 0 && longSide > maxLongSide) s = Math.min(s, (double) maxLongSide / longSide);
        if (maxWidth > 0 && w > maxWidth) s = Math.min(s, (double) maxWidth / w);
        if (s >= 1.0) return new Size(w, h);
        // The clamp keeps very thin images valid: 10000×1 scaled by 0.1 would otherwise round its
        // height to 0.
        return new Size(Math.max(1, (int) Math.round(w * s)), Math.max(1, (int) Math.round(h * s)));
    }

    /**
     * Downscale RGB pixels (length {@code w*h}) to {@code tw × th} by per-channel box average.
     * Only scales down. Each average is rounded to nearest rather than truncated.
     */
    public static int[] downscale(int[] rgb, int w, int h, int tw, int th) {
        if (rgb.length < w * h) throw new IllegalArgumentException("pixel array too small");
        // Returns the caller's own array rather than a copy.
        if (tw == w && th == h) return rgb;
        if (tw > w || th > h || tw <= 0 || th <= 0)
            throw new IllegalArgumentException("can only scale down: " + w + "x" + h + " -> " + tw + "x" + th);
        int[] out = new int[tw * th];
        for (int ty = 0; ty < th; ty++) {
            // The long arithmetic keeps ty*h from overflowing int. Consecutive target rows tile
            // the source rows without gaps: with h=5 and th=2, row 0 takes source rows 0..1 and
            // row 1 takes rows 2..4.
            int y0 = (int) ((long) ty * h / th);
            int y1 = Math.max(y0 + 1, (int) ((long) (ty + 1) * h / th));
            for (int tx = 0; tx < tw; tx++) {
                int x0 = (int) ((long) tx * w / tw);
                int x1 = Math.max(x0 + 1, (int) ((long) (tx + 1) * w / tw));
                long r = 0, g = 0, b = 0;
                for (int y = y0; y < y1; y++) {
                    int row = y * w;
                    for (int x = x0; x < x1; x++) {
                        int p = rgb[row + x];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                    }
                }
                long n = (long) (y1 - y0) * (x1 - x0);
                // Adding n/2 rounds to nearest: a sum of 10 over n=4 gives 3, not 2. The alpha
                // byte of each output pixel is always 0.
                out[ty * tw + tx] = (int) ((r + n / 2) / n) << 16
                        | (int) ((g + n / 2) / n) << 8
                        | (int) ((b + n / 2) / n);
            }
        }
        return out;
    }

    /**
     * Convert bottom-up RGBA bytes (as OpenGL reads them back) into a top-down RGB array ready for
     * {@link #downscale}. Alpha is dropped.
     */
    public static int[] fromBottomUpRgba(byte[] rgba, int w, int h) {
        if (rgba.length < w * h * 4) throw new IllegalArgumentException("readback too small");
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Output row y comes from input row h-1-y, so the last row read back becomes the top
            // row.
            int src = (h - 1 - y) * w * 4;
            int dst = y * w;
            for (int x = 0; x < w; x++, src += 4) {
                // The bytes are taken in R, G, B order; the fourth byte of each pixel (alpha) is
                // skipped.
                out[dst + x] = (rgba[src] & 0xff) << 16 | (rgba[src + 1] & 0xff) << 8 | (rgba[src + 2] & 0xff);
            }
        }
        return out;
    }

    /** Encode RGB pixels as JPEG at {@code quality} 0..1. */
    public static byte[] jpeg(int[] rgb, int w, int h, float quality) throws IOException {
        BufferedImage img = toImage(rgb, w, h);
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg");
        if (!it.hasNext()) throw new IOException("no JPEG writer");
        ImageWriter writer = it.next();
        var bos = new ByteArrayOutputStream(65536);
        try (var ios = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(ios);
            var p = writer.getDefaultWriteParam();
            // Explicit mode must be set first; ImageWriteParam rejects setCompressionQuality in
            // the default mode.
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality);
            writer.write(null, new IIOImage(img, null, null), p);
        } finally {
            // The writer is released even when write throws.
            writer.dispose();
        }
        // Read only after the try block, because closing the image stream is what flushes its
        // cached bytes into bos.
        return bos.toByteArray();
    }

    /** Encode RGB pixels as PNG. */
    public static byte[] png(int[] rgb, int w, int h) throws IOException {
        var bos = new ByteArrayOutputStream(262144);
        if (!ImageIO.write(toImage(rgb, w, h), "png", bos)) throw new IOException("no PNG writer");
        return bos.toByteArray();
    }

    /** Whichever is smaller of JPEG q0.85 and PNG. */
    public static Encoded smallerOfJpegPng(int[] rgb, int w, int h) throws IOException {
        // Both encodings always run; on a tie the JPEG is kept.
        byte[] j = jpeg(rgb, w, h, 0.85f);
        byte[] p = png(rgb, w, h);
        return p.length < j.length
                ? new Encoded("image/png", p)
                : new Encoded("image/jpeg", j);
    }

    /** Decoded image plus the size of the file it came from. */
    private record Read(BufferedImage img, int sourceWidth, int sourceHeight) {}

    /**
     * Bounds-checked read of the first frame: dimensions and TIFF block sizes are checked before
     * decompressing, and the decode is subsampled so its working estimate fits
     * {@code maxDecodeBytes}.
     */
    private static Read readChecked(byte[] data, long maxDecodeBytes) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) throw new IOException("unsupported image format");
            ImageReader reader = readers.next();
            try {
                // Forward-only seeking; only frame 0 is ever read.
                reader.setInput(in, true, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                // Dimensions come from the header and are checked before any pixel data is
                // decoded. The long product cannot overflow.
                if (w <= 0 || h <= 0 || (long) w * h > MAX_DECODE_PIXELS)
                    throw new IOException("image too large: " + w + "x" + h);
                checkTiffBlocks(reader, w, h, data.length);
                int step = subsampling(w, h, rasterBytesPerPixel(reader), maxDecodeBytes);
                ImageReadParam param = reader.getDefaultReadParam();
                // The decoded image is ceil(w/step) × ceil(h/step), while Read keeps the header
                // size.
                if (step > 1) param.setSourceSubsampling(step, step, 0, 0);
                BufferedImage img = reader.read(0, param);
                if (img == null) throw new IOException("unsupported image format");
                return new Read(img, w, h);
            } finally {
                // The reader is disposed on every path, including a failed read.
                reader.dispose();
            }
        }
    }

    /**
     * For TIFF input, bound the size of every strip/tile declared in the first IFD and reject byte
     * counts larger than the whole input.
     */
    private static void checkTiffBlocks(ImageReader reader, int w, int h, long inputBytes)
            throws IOException {
        // Any format whose name does not start with "tif" skips these checks.
        if (!reader.getFormatName().toLowerCase(Locale.ROOT).startsWith("tif")) return;
        TIFFDirectory dir;
        try {
            dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
        } catch (IOException | RuntimeException e) {
            throw new IOException("unreadable TIFF directory");
        }
        long spp = intField(dir, BaselineTIFFTagSet.TAG_SAMPLES_PER_PIXEL, 1);
        long bps = intField(dir, BaselineTIFFTagSet.TAG_BITS_PER_SAMPLE, 1);
        // Rounds up to whole bytes with a minimum of 1. For example, 3×8 bits gives 3 bytes and
        // 1×1 bit gives 1 byte. Only the first BitsPerSample value is used.
        long bytesPerPixel = Math.max(1, (spp * bps + 7) / 8);
        long blockPixels;
        if (dir.containsTIFFField(BaselineTIFFTagSet.TAG_TILE_WIDTH)) {
            blockPixels = intField(dir, BaselineTIFFTagSet.TAG_TILE_WIDTH, w)
                    * intField(dir, BaselineTIFFTagSet.TAG_TILE_LENGTH, h);
        } else {
            // A missing RowsPerStrip means a single strip covering the whole image. For example,
            // width 4000, 16 rows and 3 bytes per pixel gives a 192,000-byte strip.
            blockPixels = (long) w
                    * Math.min(h, intField(dir, BaselineTIFFTagSet.TAG_ROWS_PER_STRIP, h));
        }
        if (blockPixels * bytesPerPixel > MAX_TIFF_BLOCK_BYTES)
            throw new IOException("TIFF strip/tile too large");
        // A strip or tile can't hold more compressed bytes than the whole file does.
        for (int tag : new int[] {
            BaselineTIFFTagSet.TAG_STRIP_BYTE_COUNTS,
            BaselineTIFFTagSet.TAG_TILE_BYTE_COUNTS
        }) {
            TIFFField f = dir.getTIFFField(tag);
            // Every declared count, in both strip and tile form, must be no larger than the whole
            // input.
            for (int i = 0; f != null && i < f.getCount(); i++)
                if (f.getAsLong(i) > inputBytes) throw new IOException("TIFF strip/tile beyond the end of the file");
        }
    }

    /**
     * A missing or empty field yields the fallback. Present values are floored at 1, so a zero tag
     * cannot shrink the size estimate to nothing.
     */
    private static long intField(TIFFDirectory dir, int tag, long fallback) {
        var f = dir.getTIFFField(tag);
        return f == null || f.getCount() == 0 ? fallback : Math.max(1, f.getAsLong(0));
    }

    /**
     * Smallest integer step with {@code ceil(w/step) * ceil(h/step) * (bytesPerPixel + 4) <=
     * maxBytes}. The 4 is the ARGB array the decoded pixels are copied into.
     */
    static int subsampling(long w, long h, int rasterBytesPerPixel) {
        return subsampling(w, h, rasterBytesPerPixel, MAX_DECODE_BYTES);
    }

    /**
     * Tries steps 1, 2, 3 and so on until the estimate fits. Each pixel costs the native raster
     * bytes plus the 4-byte ARGB copy.
     */
    static int subsampling(long w, long h, int rasterBytesPerPixel, long maxDecodeBytes) {
        long perPixel = rasterBytesPerPixel + 4L;
        int step = 1;
        while ((w + step - 1L) / step * ((h + step - 1L) / step) * perPixel > maxDecodeBytes)
            step++;
        return step;
    }

    /** Estimated bytes per pixel of the reader's native raster layout. */
    private static int rasterBytesPerPixel(ImageReader reader) {
        try {
            Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0);
            // With no layout reported, assume 8 bytes per pixel so the estimate errs toward
            // subsampling more.
            if (types == null || !types.hasNext()) return 8;
            var sm = types.next().getSampleModel();
            // Types narrower than a byte still count as 1 byte.
            int bytes = Math.max(1, DataBuffer.getDataTypeSize(sm.getDataType()) / 8);
            // component models store one sample per band; packed models fit a pixel in one element
            return sm instanceof ComponentSampleModel
                    ? Math.max(1, sm.getNumBands()) * bytes
                    : bytes;
        } catch (IOException | RuntimeException e) {
            return 8; // unknown layout: assume a large one
        }
    }

    /** Decode to RGB pixels; throws {@link IOException} if the format is unsupported or too large. */
    public static Pixels decode(byte[] data) throws IOException {
        return decode(data, MAX_DECODE_BYTES);
    }

    /** Decode with an explicit working ceiling. */
    static Pixels decode(byte[] data, long maxDecodeBytes) throws IOException {
        Read read = readChecked(data, maxDecodeBytes);
        var img = read.img();
        int w = img.getWidth();
        int h = img.getHeight();
        // getRGB returns ARGB. Sources without alpha report 255, so they go through the
        // compositing loop, where they are only masked.
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        // If every pixel reports alpha 0, the alpha channel carries nothing: treat the image as opaque.
        boolean anyAlpha = false;
        for (int p : argb)
            if (p >>> 24 != 0) {
                anyAlpha = true;
                break;
            }
        if (!anyAlpha) {
            // Clearing the top byte makes every returned pixel have alpha byte 0, the same form
            // downscale produces.
            for (int i = 0; i < argb.length; i++) argb[i] &= 0xffffff;
            return new Pixels(argb, w, h, read.sourceWidth(), read.sourceHeight());
        }
        // Composite onto white; fully opaque pixels skip the math.
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            int a = p >>> 24;
            if (a == 255) {
                argb[i] = p & 0xffffff;
            } else {
                // Each channel stays within 0..255 because c*a/255 is at most a. For example, with
                // a=128: c=0 gives 127 and c=255 gives 255.
                int r = ((p >> 16) & 0xff) * a / 255 + (255 - a);
                int g = ((p >> 8) & 0xff) * a / 255 + (255 - a);
                int b = (p & 0xff) * a / 255 + (255 - a);
                argb[i] = (r << 16) | (g << 8) | b;
            }
        }
        return new Pixels(argb, w, h, read.sourceWidth(), read.sourceHeight());
    }

    /**
     * TYPE_INT_RGB ignores the top byte of each int. rgb must hold w*h pixels starting at index 0.
     */
    private static BufferedImage toImage(int[] rgb, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, rgb, 0, w);
        return img;
    }
}
