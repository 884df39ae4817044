package dk.solmevia.capture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.system.windows.WindowsLibrary;

/**
 * Windows clipboard access over raw JNI calls into {@code user32}, {@code kernel32} and {@code shell32}.
 *
 * <p>Reads copied files ({@code CF_HDROP}), images (a registered {@code PNG} format, falling back to {@code CF_DIB})
 * and {@code HTML Format}. Every read opens and closes the clipboard itself, and every locked global is unlocked in a
 * {@code finally}.
 */
final class WindowsClipboard implements ClipboardPaste.Source {

    private static final int CF_DIB = 8;
    private static final int CF_HDROP = 15;

    /** The clipboard may be held briefly by another process; retry opening it a few times. */
    private static final int OPEN_TRIES = 5;

    private final long openClipboard, closeClipboard, isFormatAvailable, getClipboardData, registerFormat;
    private final long globalLock, globalUnlock, globalSize;
    private final long dragQueryFile;

    /**
     * Function addresses are resolved once. A missing export fails construction rather than a
     * later clipboard read.
     */
    WindowsClipboard() {
        SharedLibrary user32 = new WindowsLibrary("user32");
        SharedLibrary kernel32 = new WindowsLibrary("kernel32");
        SharedLibrary shell32 = new WindowsLibrary("shell32");
        openClipboard = fn(user32, "OpenClipboard");
        closeClipboard = fn(user32, "CloseClipboard");
        isFormatAvailable = fn(user32, "IsClipboardFormatAvailable");
        getClipboardData = fn(user32, "GetClipboardData");
        registerFormat = fn(user32, "RegisterClipboardFormatW");
        globalLock = fn(kernel32, "GlobalLock");
        globalUnlock = fn(kernel32, "GlobalUnlock");
        globalSize = fn(kernel32, "GlobalSize");
        dragQueryFile = fn(shell32, "DragQueryFileW");
    }

    private static long fn(org.lwjgl.system.SharedLibrary lib, String name) {
        long a = lib.getFunctionAddress(name);
        if (a == 0) {
            throw new IllegalStateException("missing " + name);
        }
        return a;
    }

    @Override
    public boolean supported() {
        return true;
    }

    @Override
    public List<Path> files() {
        if (!open()) {
            return List.of();
        }
        try {
            // Everything after a successful open runs inside the try, so close always follows.
            if (JNI.invokeI(CF_HDROP, isFormatAvailable) == 0) {
                return List.of();
            }
            long drop = JNI.invokeP(CF_HDROP, getClipboardData);
            if (drop == 0) {
                return List.of();
            }
            // index -1 asks DragQueryFileW for the number of files
            int count = JNI.invokePPI(drop, -1, 0, 0, dragQueryFile);
            List<Path> out = new ArrayList<>();
            // Only the first ten files are read, whatever count reports.
            for (int i = 0; i < Math.min(count, 10); i++) {
                // With a null buffer, the call returns the path length in UTF-16 chars without the
                // terminator. Lengths above 32767 are skipped.
                int len = JNI.invokePPI(drop, i, 0, 0, dragQueryFile);
                if (len <= 0 || len > 32767) {
                    continue;
                }
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // Zeroed room for len chars plus the terminator, two bytes each. len + 1 is
                    // passed as the buffer size in chars.
                    ByteBuffer buf = stack.calloc((len + 1) * 2);
                    int got = JNI.invokePPI(drop, i, MemoryUtil.memAddress(buf), len + 1, dragQueryFile);
                    // Only a result within the measured length is decoded. The UTF-16 text is read
                    // little-endian.
                    if (got > 0 && got <= len) {
                        char[] cs = new char[got];
                        buf.order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().get(cs);
                        out.add(Path.of(new String(cs)));
                    }
                }
            }
            return out;
        } finally {
            close();
        }
    }

    @Override
    public byte @Nullable [] image(long maxBytes) throws ClipboardPaste.TooBigException {
        if (!open()) {
            return null;
        }
        try {
            // Prefer a registered "PNG" stream, returned as is; otherwise fall back to CF_DIB wrapped as a BMP.
            int png = register("PNG");
            if (png != 0 && JNI.invokeI(png, isFormatAvailable) != 0) {
                byte[] b = global(JNI.invokeP(png, getClipboardData), maxBytes);
                // An empty PNG stream falls through to CF_DIB instead of returning nothing.
                if (b != null && b.length > 0) {
                    return b;
                }
            }
            if (JNI.invokeI(CF_DIB, isFormatAvailable) == 0) {
                return null;
            }
            byte[] dib = global(JNI.invokeP(CF_DIB, getClipboardData), maxBytes);
            // Fewer than 40 bytes cannot hold a BITMAPINFOHEADER.
            if (dib == null || dib.length < 40) {
                return null;
            }
            return dibToBmp(dib);
        } finally {
            close();
        }
    }

    @Override
    public @Nullable String html() {
        if (!open()) {
            return null;
        }
        try {
            int fmt = register("HTML Format");
            if (fmt == 0 || JNI.invokeI(fmt, isFormatAvailable) == 0) {
                return null;
            }
            byte[] b = global(JNI.invokeP(fmt, getClipboardData), 4L * 1024 * 1024);
            if (b == null) {
                return null;
            }
            // GlobalSize can exceed the text, so the UTF-8 string stops at the first NUL.
            int end = 0;
            while (end < b.length && b[end] != 0) {
                end++;
            }
            return new String(b, 0, end, StandardCharsets.UTF_8);
        } catch (ClipboardPaste.TooBigException e) {
            return null;
        } finally {
            close();
        }
    }

    /**
     * Opens the clipboard with no owner window, sleeping briefly between tries while another process holds it.
     * Returns false if it stays busy or the thread is interrupted.
     */
    private boolean open() {
        // Five tries with a 10 ms sleep after each failure give up after roughly 50 ms.
        for (int i = 0; i < OPEN_TRIES; i++) {
            if (JNI.invokePI(0L, openClipboard) != 0) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so callers still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private void close() {
        JNI.invokeI(closeClipboard);
    }

    private int register(String name) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The same name always yields the same format ID, and 0 means registration failed.
            return JNI.invokePI(MemoryUtil.memAddress(stack.UTF16(name)), registerFormat);
        }
    }

    /**
     * Copy out the contents of a global memory handle, or null. The size is checked before the handle is locked, and
     * anything larger than {@code maxBytes} (or than a Java array can hold) is rejected.
     */
    private byte @Nullable [] global(long handle, long maxBytes) throws ClipboardPaste.TooBigException {
        if (handle == 0) {
            return null;
        }
        long size = JNI.invokePP(handle, globalSize);
        if (size <= 0) {
            return null;
        }
        // The size is checked before locking, so an oversized handle is never mapped. The 64-byte
        // margin keeps the int cast and the allocation under Java's array limit.
        if (size > maxBytes || size > Integer.MAX_VALUE - 64) {
            throw new ClipboardPaste.TooBigException(size);
        }
        long p = JNI.invokePP(handle, globalLock);
        if (p == 0) {
            return null;
        }
        try {
            byte[] out = new byte[(int) size];
            MemoryUtil.memByteBuffer(p, (int) size).get(out);
            return out;
        } finally {
            JNI.invokePI(handle, globalUnlock);
        }
    }

    /**
     * {@code CF_DIB} is a BITMAPINFOHEADER followed by the pixels, with no file header. Prepend a BITMAPFILEHEADER whose
     * {@code bfOffBits} points past the info header, any BI_BITFIELDS masks, and the color table.
     */
    static byte[] dibToBmp(byte[] dib) {
        if (dib.length < 40) {
            throw new IllegalArgumentException("DIB too short");
        }
        // All DIB fields are little-endian.
        int headerSize = le32(dib, 0);
        int bitCount = le16(dib, 14);
        int compression = le32(dib, 16);
        int colorsUsed = le32(dib, 32);
        if (headerSize < 40 || headerSize > dib.length) {
            throw new IllegalArgumentException("bad DIB header size " + headerSize);
        }
        int masks = 0;
        // Only a 40-byte header is followed by separate masks. Larger headers carry the masks
        // inside, so masks stays 0.
        if (headerSize == 40) {
            // BI_BITFIELDS and BI_ALPHABITFIELDS both carry the masks table when the size is BITMAPINFOHEADER.
            if (compression == 3) masks = 12;
            else if (compression == 6) masks = 16;
        }
        // A colorsUsed outside 1..256, including a negative one, falls back to the full palette
        // for 8 bpp or less. With 8 bpp, colorsUsed 0 and a 40-byte header, the offset is 14 + 40
        // + 256 * 4 = 1078; a 32 bpp BI_BITFIELDS image gives 14 + 40 + 12 = 66.
        int colors = colorsUsed > 0 && colorsUsed <= 256 ? colorsUsed : (bitCount <= 8 ? 1 << bitCount : 0);
        long offset = 14L + headerSize + masks + colors * 4L;
        // The pixel offset may not point past the end of the resulting file.
        if (offset > 14L + dib.length) {
            throw new IllegalArgumentException("bad DIB layout");
        }
        byte[] out = new byte[14 + dib.length];
        out[0] = 'B';
        out[1] = 'M';
        // bfSize covers the whole file. Bytes 6 to 9 are reserved and stay zero from array
        // initialisation.
        put32(out, 2, out.length);
        put32(out, 10, (int) offset);
        System.arraycopy(dib, 0, out, 14, dib.length);
        return out;
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    private static int le32(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8) | ((b[i + 2] & 0xFF) << 16) | ((b[i + 3] & 0xFF) << 24);
    }

    private static void put32(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >>> 8);
        b[i + 2] = (byte) (v >>> 16);
        b[i + 3] = (byte) (v >>> 24);
    }
}
