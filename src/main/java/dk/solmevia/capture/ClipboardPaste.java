package dk.solmevia.capture;

import dk.solmevia.i18n.Tr;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Ctrl+V decided across image data, files, and text.
 *
 * <p>{@link dk.solmevia.capture.ClipboardPaste#plan(String, Source)} never
 * touches the platform clipboard directly, only a {@link Source}, so the
 * ordering in it can be checked without a desktop.
 */
public final class ClipboardPaste {
    /**
     * Clipboard HTML is cut to this many characters before scanning, so an image tag that starts
     * beyond it is never found.
     */
    static final int MAX_HTML_CHARS = 200000;

    /**
     * Everything Ctrl+V needs to know about the outside world, from the
     * platform clipboard (the real one) or from a test.
     */
    public interface Source {
        /** Is a platform clipboard there at all. */
        boolean supported();

        /** Files on the clipboard. */
        List<Path> files();

        /** Raw image bytes. Null if there is no image or it could not be read. */
        byte @Nullable [] image(long maxBytes) throws TooBigException;

        /** The clipboard's text/html. Null if there is none. */
        @Nullable String html();
    }

    /** An image is there but far beyond anything we would paste as one. */
    public static final class TooBigException extends Exception {
        private final long bytes;
        public TooBigException(long bytes) {
            // No cause, no suppressed exceptions and no stack trace, so throwing this costs next
            // to nothing.
            super("clipboard image too big: " + bytes + " bytes", null, false, false);
            this.bytes = bytes;
        }
        public long bytes() { return bytes; }
    }

    // What to do about a paste.
    public record Plan(
            @Nullable String text,          // insert into the field
            List<Path> files,          // load these as attachments
            byte @Nullable [] image,        // a raw-data image to decode and attach
            @Nullable URI fetch,           // a lone image URL to download
            @Nullable URI offer,           // a page link: offer to attach, never auto-fetch
            @Nullable Tr message) {        // something to say instead

        static Plan text(String t) { return new Plan(t, List.of(), null, null, null, null); }
        static Plan say(@Nullable String text, Tr message) {
            return new Plan(text, List.of(), null, null, null, message);
        }
    }

    private ClipboardPaste() {}

    /**
     * What Ctrl+V should do.
     * <ol>
     *   <li>Supported files on the clipboard win over everything.</li>
     *   <li>Non-blank text that is not a lone link is inserted as text.</li>
     *   <li>Without a platform clipboard, a lone link is still handled;
     *       otherwise the paste is reported as unsupported.</li>
     *   <li>Raw image data is attached.</li>
     *   <li>A lone link is checked: an image link is fetched, anything else
     *       is only offered.</li>
     *   <li>An image in the clipboard HTML is fetched when it is the only
     *       thing there, and offered otherwise.</li>
     * </ol>
     */
    public static Plan plan(@Nullable String clipboardText, Source source) {
        // A null clipboard text is handled as empty, so the rest of the plan never needs a null
        // check.
        String text = clipboardText == null ? "" : clipboardText;

        // 1. Files take precedence over everything.
        List<Path> files = safeFiles(source).stream()
                .filter(p -> {
                    var n = p.getFileName();
                    return n != null && FileAttachments.isSupportedName(n.toString());
                })
                .toList();
        // Files with unsupported names were filtered out above, so a clipboard holding only those
        // falls through to its text.
        if (!files.isEmpty()) return new Plan(null, files, null, null, null, null);

        URI link = ImageDownloader.loneLink(text);

        // 2. Non-blank text that is not a lone link stays text.
        if (!text.isBlank() && link == null) return Plan.text(text);

        // Checked only after plain text is handled, so ordinary text still pastes without a
        // platform clipboard.
        if (!source.supported()) {
            // No platform clipboard: a lone link is text and still fetchable.
            return link != null ? linkPlan(text, link)
                    : Plan.say(null, Tr.of("architect.attach.paste_unsupported"));
        }

        // 3. Raw image bytes.
        byte[] image;
        try {
            // The limit is 67108864 = 64 × 1024 × 1024 bytes. Keep it in step with the limit in
            // the message below.
            image = source.image(67108864L);
        } catch (TooBigException e) {
            // A lone link is still inserted as text alongside the message, so the paste is not
            // lost.
            return Plan.say(link != null ? text : null, Tr.of("architect.attach.too_big",
                    Tr.of("architect.attach.pasted"), Attachment.humanBytes(e.bytes()),
                    Attachment.humanBytes(67108864L)));
        } catch (RuntimeException | LinkageError e) {
            // A clipboard holding a corrupt image must not crash the paste probe.
            image = null;
        }
        // An empty array is treated the same as no image.
        if (image != null && image.length > 0) return new Plan(null, List.of(), image, null, null, null);

        // 4. A lone link.
        if (link != null) return linkPlan(text, link);

        // 5. HTML: pick out an image URL. A lone <img> becomes a download.
        //    Anything else is only offered, never fetched.
        HtmlScan html = HtmlScan.of(safeHtml(source));
        URI fromHtml = html.src();
        if (fromHtml != null) {
            // A fetch is planned only when the HTML held one image and no other content. Anything
            // else becomes an offer.
            return html.onlyOneImage()
                    ? new Plan(null, List.of(), null, fromHtml, null, null)
                    : new Plan(null, List.of(), null, null, fromHtml, null);
        }

        // 6. Nothing useful.
        return Plan.say(null, Tr.of("architect.attach.paste_nothing"));
    }

    private static Plan linkPlan(String text, URI link) {
        Tr bad = ImageDownloader.check(link);
        boolean image = ImageDownloader.looksLikeImage(link);
        // The pasted line is always inserted. Only an image is fetched; other
        // links are offered.
        if (bad == null) {
            // Exactly one of fetch and offer is set, and the pasted text goes into the field
            // either way.
            return new Plan(text, List.of(), null, image ? link : null, image ? null : link, null);
        }
        // An image-shaped link that can never fetch says so instead of sitting
        // quietly as dead text. A page-shaped one gets no message.
        return new Plan(text, List.of(), null, null, null, image ? bad : null);
    }

    // ---- HTML ---------------------------------------------------------------

    /**
     * One pass over the clipboard's HTML. Finds the image URL and decides
     * whether the page was the image with nothing around it or a page that
     * happens to reference one.
     */
    record HtmlScan(int images, @Nullable URI src, boolean otherContent) {
        static final HtmlScan EMPTY = new HtmlScan(0, null, false);

        boolean onlyOneImage() { return images == 1 && !otherContent; }

        static HtmlScan of(@Nullable String html) {
            if (html == null || html.isEmpty()) return EMPTY;
            // Bound the input before scanning.
            String h = html.length() > MAX_HTML_CHARS
                    ? html.substring(0, MAX_HTML_CHARS) : html;
            int n = h.length();
            int i = h.indexOf('<');
            if (i < 0) {
                // No markup: any non-blank text counts as other content.
                return new HtmlScan(0, null, !h.isBlank());
            }
            // Skip the Version/StartHTML/... byte-offset header when it is there,
            // so its digits are not read as content.
            i = at(h, 0, "version:") ? i : 0;

            int images = 0;
            String firstSrc = null;
            boolean other = false;
            while (i < n) {
                char c = h.charAt(i);
                if (c == '<') {
                    if (at(h, i, "<!--")) {
                        int e = find(h, i + 4, "-->");
                        // An unterminated comment consumes the rest of the input.
                        i = e < 0 ? n : e + 3;
                        continue;
                    }
                    int gt = h.indexOf('>', i + 1);
                    // A tag without '>' ends the scan, and what follows it is ignored.
                    if (gt < 0) break;
                    boolean closing = i + 1 < gt && h.charAt(i + 1) == '/';
                    // The tag name ends at whitespace, '/' or the '>', so "<img/>" and "<IMG
                    // src=…>" both give "img".
                    int ns = closing ? i + 2 : i + 1, ne = ns;
                    while (ne < gt && !Character.isWhitespace(h.charAt(ne)) && h.charAt(ne) != '/') ne++;
                    // head, style and script elements are skipped whole, up to
                    // their closing tag.
                    String skip = closing ? null
                            : is(h, ns, ne, "head") ? "</head"
                            : is(h, ns, ne, "style") ? "</style" : is(h, ns, ne, "script") ? "</script" : null;
                    if (skip != null) {
                        int e = find(h, gt + 1, skip);
                        int z = e < 0 ? -1 : h.indexOf('>', e);
                        // A head, style or script element with no closing tag consumes the rest of
                        // the input.
                        i = z < 0 ? n : z + 1;
                        continue;
                    }
                    if (!closing && is(h, ns, ne, "img")) {
                        images++;
                        // Only the first image's src is kept. Later images only raise the count,
                        // which rules out a fetch.
                        if (firstSrc == null) firstSrc = attribute(h, ne, gt, "src");
                    } else if (media(h, ns, ne)) {
                        other = true;
                    }
                    i = gt + 1;
                    continue;
                }
                // Only whitespace and the non-breaking space entities are free.
                // Every other entity or character counts as content.
                if (c == '&') {
                    int skip = 0;
                    // &nbsp; and its numeric forms are skipped whole. Any other '&' counts as
                    // content and advances one character.
                    for (String e : SPACE_ENTITIES) if (at(h, i, e)) { skip = e.length(); break; }
                    if (skip == 0) other = true;
                    i += skip == 0 ? 1 : skip;
                } else {
                    // A byte-order mark is ignored like whitespace.
                    if (!Character.isWhitespace(c) && c != '\uFEFF') other = true;
                    i++;
                }
            }

            URI src = null;
            if (firstSrc != null) {
                // Only &amp; is decoded, so query strings in an HTML-escaped src come out as they
                // were meant.
                URI u = ImageDownloader.loneLink(firstSrc.strip().replace("&amp;", "&"));
                // A src that fails the download check is dropped while the image count stays, so
                // the plan reports nothing useful instead of offering it.
                src = (u != null && ImageDownloader.check(u) == null) ? u : null;
            }
            return new HtmlScan(images, src, other);
        }

        /** Media elements that are never an image we can fetch: count them as page content. */
        private static final List<String> MEDIA =
                List.of("video", "audio", "iframe", "object", "embed", "svg", "canvas", "picture");

        private static final List<String> SPACE_ENTITIES = List.of("&nbsp;", "&#160;", "&#xa0;");
        private static boolean media(String h, int from, int to) {
            for (String m : MEDIA) if (is(h, from, to, m)) return true;
            return false;
        }

        // Allocation-free, case-insensitive ASCII matching.
        private static char lower(char c) { return c >= 'A' && c <= 'Z' ? (char) (c + 32) : c; }
        private static boolean at(String h, int i, String want) {
            // An out-of-range or too-short position returns false rather than throwing.
            if (i < 0 || i > h.length() - want.length()) return false;
            for (int k = 0; k < want.length(); k++) if (lower(h.charAt(i + k)) != want.charAt(k)) return false;
            return true;
        }
        private static boolean is(String h, int from, int to, String want) {
            // The name must match in full length, so "imgx" or "im" is not "img".
            return to - from == want.length() && at(h, from, want);
        }
        private static int find(String h, int from, String want) {
            // last is the final index where the wanted string still fits. If it is shorter than
            // the input, the loop does not run.
            for (int i = Math.max(from, 0), last = h.length() - want.length(); i <= last; i++) {
                if (at(h, i, want)) return i;
            }
            return -1;
        }

        /**
         * The value of {@code want} among the attributes in {@code [from, end)},
         * or null. Handles unquoted, single-quoted and double-quoted values.
         * Every attribute that is walked past is consumed up to its
         * terminating delimiter, quoted value included, so a value containing
         * {@code /} or a {@code name=} pattern is not read as another attribute.
         */
        private static @Nullable String attribute(String h, int from, int end, String want) {
            for (int i = from; i < end; ) {
                while (i < end && (Character.isWhitespace(h.charAt(i)) || h.charAt(i) == '/')) i++;
                int ns = i;
                while (i < end && !Character.isWhitespace(h.charAt(i)) && h.charAt(i) != '=' && h.charAt(i) != '/') i++;
                // A nameless attribute, such as a stray '=', can never match.
                boolean noName = ns == i;
                boolean match = is(h, ns, i, want);
                while (i < end && Character.isWhitespace(h.charAt(i))) i++;
                String value = "";
                if (i < end && h.charAt(i) == '=') {
                    i++;
                    while (i < end && Character.isWhitespace(h.charAt(i))) i++;
                    if (i < end && (h.charAt(i) == '"' || h.charAt(i) == '\'')) {
                        char q = h.charAt(i);
                        int close = h.indexOf(q, i + 1);
                        // A closing quote beyond the tag end is ignored, and the value is cut at
                        // the tag end.
                        int stop = close < 0 || close > end ? end : close;
                        value = h.substring(i + 1, stop);
                        // The step past stop skips the closing quote.
                        i = stop + 1;
                    } else {
                        int vs = i;
                        while (i < end && !Character.isWhitespace(h.charAt(i))) i++;
                        value = h.substring(vs, i);
                    }
                }
                // A matched attribute with no '=' returns "", not null.
                if (match) return value;
                if (noName) i++;
            }
            return null;
        }
    }

    /** First {@code <img src>} in the clipboard HTML, if it passes the download check. */
    static @Nullable URI imgSrc(@Nullable String html) { return HtmlScan.of(html).src(); }

    /** True when the HTML is an image and nothing else. */
    static boolean onlyOneImage(@Nullable String html) { return HtmlScan.of(html).onlyOneImage(); }

    /**
     * A failing clipboard read is handled as no files, so plan() goes on to the other sources.
     */
    private static List<Path> safeFiles(Source s) {
        try { return s.files(); } catch (RuntimeException | LinkageError e) { return List.of(); }
    }
    /**
     * A failing read is handled as no HTML.
     */
    private static @Nullable String safeHtml(Source s) {
        try { return s.html(); } catch (RuntimeException | LinkageError e) { return null; }
    }
}
