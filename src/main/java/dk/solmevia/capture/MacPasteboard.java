package dk.solmevia.capture;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.macosx.ObjCRuntime;

/**
 * macOS clipboard paste via Cocoa over the Objective-C runtime, bound by LWJGL's macosx module.
 *
 * Every Cocoa object created by a call lives inside an autorelease pool that the call drains before
 * returning. Data is copied out of NSData and NSString memory while that pool is still alive. An
 * image's NSData length is checked against the limit before any bytes are copied.
 *
 * {@link #devRoundTrip} is a development self-check: it writes to and reads back from a private
 * pasteboard (NSPasteboard.pasteboardWithUniqueName), leaving the real clipboard untouched.
 */
final class MacPasteboard implements ClipboardPaste.Source {

    /** Image types in order of preference. */
    private static final String[] IMAGE_TYPES = {"public.png", "public.tiff", "public.jpeg"};

    /**
     * Looked up once. Every message send passes this address to the JNI invoke helpers.
     */
    private final long msgSend;
    /** Nonzero only during {@link #devRoundTrip}: route reads at the private pasteboard. */
    private long board;

    MacPasteboard() {
        // Throws when the runtime or AppKit is missing; NativeClipboard.create turns this into
        // UNSUPPORTED.
        this.msgSend = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
        if (msgSend == 0L || ObjCRuntime.objc_getClass("NSPasteboard") == 0L)
            throw new IllegalStateException("Objective-C runtime or AppKit not available");
    }

    /**
     * Development self-check. Writes {@code png} and {@code html} to a private pasteboard, reads both
     * back through {@link #image} and {@link #html}, and releases it. Returns null on success, or a
     * diagnostic.
     */
    static @Nullable String devRoundTrip(byte[] png, String html) {
        var m = new MacPasteboard();
        // Autoreleased objects created here, including the NSData and every NSString, live until
        // the finally block drains this pool. The pools inside image, html and files nest within
        // it.
        long outer = m.pool();
        try (var stack = MemoryStack.stackPush()) {
            long pb = m.send(cls("NSPasteboard"), "pasteboardWithUniqueName");
            if (pb == 0L) return "no private pasteboard";
            // From here on, image, html and files read the private board instead of the general
            // one.
            m.board = pb;
            JNI.invokePPJ(pb, sel("clearContents"), m.msgSend);
            // NSData.dataWithBytes:length: copies, so the buffer can be freed right away.
            ByteBuffer pngBuf = MemoryUtil.memAlloc(png.length);
            long data;
            try {
                // The absolute put leaves the buffer's position untouched, so memAddress still
                // points at the first byte.
                pngBuf.put(0, png);
                data = JNI.invokePPPPP(cls("NSData"), sel("dataWithBytes:length:"),
                        MemoryUtil.memAddress(pngBuf), png.length, m.msgSend);
            } finally {
                MemoryUtil.memFree(pngBuf);
            }
            boolean okPng = JNI.invokePPPPZ(pb, sel("setData:forType:"), data,
                    m.nsString(stack, "public.png"), m.msgSend);
            boolean okHtml = JNI.invokePPPPZ(pb, sel("setString:forType:"),
                    m.nsString(stack, html), m.nsString(stack, "public.html"), m.msgSend);
            if (!okPng || !okHtml) return "writing the private pasteboard failed";
            // Long.MAX_VALUE means the size limit can never trigger during the self-check.
            byte[] back = m.image(Long.MAX_VALUE);
            if (back == null || !Arrays.equals(back, png))
                return "image read back " + (back == null ? "null" : back.length + " bytes")
                        + " instead of " + png.length;
            if (!html.equals(m.html())) return "html read back differs";
            if (!m.files().isEmpty()) return "files() not empty on a board without files";
            return null;
        } catch (ClipboardPaste.TooBigException e) {
            return e.getMessage();
        } finally {
            // Cleared before draining, even on early returns or exceptions, so later reads go back
            // to the general pasteboard.
            // The private pasteboard is released globally on every path once it has been created.
            if (m.board != 0L) JNI.invokePPV(m.board, sel("releaseGlobally"), m.msgSend);
            m.board = 0L;
            m.drain(outer); // collects every NSString the checks created
        }
    }

    @Override
    public boolean supported() {
        return true;
    }

    @Override
    public List<Path> files() {
        long pool = pool();
        try (var stack = MemoryStack.stackPush()) {
            // Returns at most one file: only an absolute path to an existing regular file.
            long ns = send(pasteboard(), "stringForType:", nsString(stack, "public.file-url"));
            if (ns == 0L) return List.of();
            long url = send(cls("NSURL"), "URLWithString:", ns);
            // filePathURL turns a file reference URL into a path-based one, so that path can be
            // read from it.
            long fileUrl = url == 0L ? 0L : send(url, "filePathURL");
            String path = fileUrl == 0L ? null : utf8(send(fileUrl, "path"));
            if (path == null || path.isEmpty()) return List.of();
            var p = Path.of(path);
            return (p.isAbsolute() && Files.isRegularFile(p)) ? List.of(p) : List.of();
        } finally {
            drain(pool);
        }
    }

    @Override
    public byte @Nullable [] image(long maxBytes) throws ClipboardPaste.TooBigException {
        long pool = pool();
        try (var stack = MemoryStack.stackPush()) {
            long pb = pasteboard();
            for (String type : IMAGE_TYPES) {
                // The first type in IMAGE_TYPES with non-empty data wins. The remaining types are
                // not consulted.
                long data = send(pb, "dataForType:", nsString(stack, type));
                if (data == 0L) continue;
                long len = JNI.invokePPJ(data, sel("length"), msgSend);
                if (len <= 0L) continue;
                // check the size before copying anything into Java
                if (len > maxBytes) throw new ClipboardPaste.TooBigException(len);
                long ptr = send(data, "bytes");
                if (ptr == 0L) continue;
                var out = new byte[(int) len];
                // memByteBuffer is only a view for the copy — it does not outlive this line
                MemoryUtil.memByteBuffer(ptr, (int) len).get(out);
                return out;
            }
            return null;
        } finally {
            drain(pool);
        }
    }

    @Override
    public @Nullable String html() {
        long pool = pool();
        try (var stack = MemoryStack.stackPush()) {
            return utf8(send(pasteboard(), "stringForType:", nsString(stack, "public.html")));
        } finally {
            drain(pool);
        }
    }

    // -- Cocoa glue -----------------------------------------------------------------------------

    private long pool() {
        // Each pool nests inside whatever pool is already active and must be drained by the caller
        // that created it.
        return send(send(cls("NSAutoreleasePool"), "alloc"), "init");
    }

    private void drain(long pool) {
        if (pool != 0L) JNI.invokePPV(pool, sel("drain"), msgSend);
    }

    private long pasteboard() {
        // Non-zero only while devRoundTrip runs.
        if (board != 0L) return board; // routed by devRoundTrip
        long pb = send(cls("NSPasteboard"), "generalPasteboard");
        if (pb == 0L) throw new IllegalStateException("no general pasteboard");
        return pb;
    }

    private long nsString(MemoryStack stack, String s) {
        // stack.UTF8 makes a NUL-terminated copy that lives only until the stack frame pops. That
        // is enough, because stringWithUTF8String: copies the bytes into the NSString.
        return send(cls("NSString"), "stringWithUTF8String:", MemoryUtil.memAddress(stack.UTF8(s)));
    }

    /** Copies the string's UTF-8 out; the returned String does not alias Cocoa memory. */
    private @Nullable String utf8(long nsString) {
        if (nsString == 0L) return null;
        long p = send(nsString, "UTF8String");
        // Copies into a Java String while the autorelease pool still keeps the NSString alive.
        return p == 0L ? null : MemoryUtil.memUTF8(p);
    }

    private long send(long receiver, String selector) {
        // Every send uses objc_msgSend with pointer-sized arguments and a pointer-sized return.
        return JNI.invokePPP(receiver, sel(selector), msgSend);
    }

    private long send(long receiver, String selector, long arg) {
        return JNI.invokePPPP(receiver, sel(selector), arg, msgSend);
    }

    private static long cls(String name) {
        long c = ObjCRuntime.objc_getClass(name);
        if (c == 0L) throw new IllegalStateException("no Objective-C class " + name);
        return c;
    }

    private static long sel(String name) {
        return ObjCRuntime.sel_getUid(name);
    }
}
