package dk.solmevia.capture;

import dk.solmevia.i18n.Tr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jspecify.annotations.Nullable;

/**
 * Fetches the image behind a pasted http(s) link. The host is resolved first and every address
 * checked, so a link can never reach this machine or the player's local network; the connection
 * then goes to the checked address itself. Redirects are followed a few hops, each checked the
 * same way, and the body is capped at {@link AttachmentLimits#MAX_IMAGE_FILE_BYTES}.
 */
public final class ImageDownloader {

    /** A fetched body and the host of the link it came from. */
    public record Downloaded(byte[] data, @Nullable String host) {}

    /** Answers the addresses of a host name. */
    public interface Resolver {
        InetAddress[] resolve(String host) throws UnknownHostException;
    }

    /** One HTTP GET of {@code uri}, connecting to the already checked {@code address}. */
    public interface Transport {
        Response get(URI uri, InetAddress address) throws IOException;

        /** Status, Location header (or null) and the body; closing the body ends the exchange. */
        record Response(int status, @Nullable String location, InputStream body) {}
    }

    private static final int MAX_REDIRECTS = 3;
    private static final int CONNECT_MS = 5_000;
    private static final int READ_MS = 15_000;
    private static final int MAX_HEAD = 16 * 1024;
    private static final String[] IMAGE_ENDINGS = {".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp"};

    private final Transport transport;
    private final Resolver resolver;

    /** The real network: the system resolver and a direct socket transport. */
    public ImageDownloader() {
        this(ImageDownloader::direct, InetAddress::getAllByName);
    }

    public ImageDownloader(Transport transport, Resolver resolver) {
        this.transport = transport;
        this.resolver = resolver;
    }

    /** The whole stripped text as one http(s) link with a host, or null. */
    public static @Nullable URI loneLink(String text) {
        String s = text.strip();
        if (s.isEmpty() || s.length() > 2048 || s.chars().anyMatch(Character::isWhitespace)) {
            return null;
        }
        try {
            URI u = new URI(s);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && u.getHost() != null ? u : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** Null when the link may be fetched, else the reason it never will be. */
    public static @Nullable Tr check(URI link) {
        String scheme = link.getScheme() == null ? "" : link.getScheme().toLowerCase(Locale.ROOT);
        String host = link.getHost();
        if (!(scheme.equals("http") || scheme.equals("https")) || host == null || link.getRawUserInfo() != null) {
            return Tr.of("architect.attach.link_unsupported", hostOf(link));
        }
        String h = host.toLowerCase(Locale.ROOT);
        if (h.equals("localhost") || h.endsWith(".localhost") || h.endsWith(".local")
                || (literal(h) && !isPublic(literalAddress(h)))) {
            return Tr.of("architect.attach.link_private", hostOf(link));
        }
        return null;
    }

    /** Whether the link's path names an image file. */
    public static boolean looksLikeImage(URI link) {
        String path = link.getPath() == null ? "" : link.getPath().toLowerCase(Locale.ROOT);
        for (String end : IMAGE_ENDINGS) {
            if (path.endsWith(end)) {
                return true;
            }
        }
        return false;
    }

    /** The link's host in lower case, as chips and messages show it. */
    public static String hostOf(URI link) {
        String host = link.getHost();
        if (host == null) {
            return link.getRawAuthority() == null ? "" : link.getRawAuthority();
        }
        return host.toLowerCase(Locale.ROOT);
    }

    /** Downloads the link's body, or rejects with the reason to show. */
    public Downloaded fetch(URI link) throws FileAttachments.RejectedException {
        String shown = hostOf(link);
        Tr failed = Tr.of("architect.attach.link_failed", shown);
        URI u = link;
        for (int hop = 0; ; hop++) {
            Tr bad = check(u);
            if (bad != null) {
                throw new FileAttachments.RejectedException(bad);
            }
            InetAddress address = resolve(u.getHost(), shown);
            try {
                Transport.Response r = transport.get(u, address);
                try (InputStream in = r.body()) {
                    if (r.status() / 100 == 3 && r.location() != null && hop < MAX_REDIRECTS) {
                        u = u.resolve(r.location().strip());
                        continue;
                    }
                    if (r.status() != 200) {
                        throw new FileAttachments.RejectedException(failed);
                    }
                    long max = AttachmentLimits.MAX_IMAGE_FILE_BYTES;
                    byte[] data = in.readNBytes((int) max + 1);
                    if (data.length > max) {
                        throw new FileAttachments.RejectedException(Tr.of("architect.attach.link_too_big",
                                shown, Attachment.humanBytes(max)));
                    }
                    return new Downloaded(data, shown);
                }
            } catch (IOException | IllegalArgumentException e) {
                throw new FileAttachments.RejectedException(failed);
            }
        }
    }

    /** The first address of the host, after checking that every address it has is public. */
    private InetAddress resolve(String host, String shown) throws FileAttachments.RejectedException {
        InetAddress[] all;
        try {
            all = resolver.resolve(host);
        } catch (UnknownHostException e) {
            throw new FileAttachments.RejectedException(Tr.of("architect.attach.link_failed", shown));
        }
        if (all == null || all.length == 0) {
            throw new FileAttachments.RejectedException(Tr.of("architect.attach.link_failed", shown));
        }
        for (InetAddress a : all) {
            if (!isPublic(a)) {
                throw new FileAttachments.RejectedException(Tr.of("architect.attach.link_private", shown));
            }
        }
        return all[0];
    }

    /** Not this machine, the local network, link-local, multicast or an IPv6 unique-local address. */
    static boolean isPublic(InetAddress a) {
        return !(a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                || a.isSiteLocalAddress() || a.isMulticastAddress()
                || (a instanceof Inet6Address && (a.getAddress()[0] & 0xFE) == 0xFC));
    }

    private static boolean literal(String host) {
        return host.startsWith("[") || host.matches("[0-9.]+");
    }

    private static InetAddress literalAddress(String host) {
        try {
            // A literal is parsed without any lookup.
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * The real transport: an HTTP/1.0 GET over a socket to {@code address} (so the body is never
     * chunked and ends with the connection), TLS with the link's host name checked for https.
     */
    static Transport.Response direct(URI uri, InetAddress address) throws IOException {
        boolean tls = uri.getScheme().equalsIgnoreCase("https");
        int port = uri.getPort() >= 0 ? uri.getPort() : tls ? 443 : 80;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address, port), CONNECT_MS);
            s.setSoTimeout(READ_MS);
            if (tls) {
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(s, uri.getHost(), port, true);
                SSLParameters p = ssl.getSSLParameters();
                p.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(p);
                ssl.startHandshake();
                s = ssl;
            }
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }
            String hostHeader = uri.getPort() >= 0 ? uri.getHost() + ":" + port : uri.getHost();
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\nHost: " + hostHeader
                    + "\r\nUser-Agent: Architect\r\nAccept: image/*\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            String[] head = readHead(in).split("\r\n");
            String[] status = head[0].split(" ");
            if (status.length < 2 || !status[0].startsWith("HTTP/")) {
                throw new IOException("not an HTTP reply");
            }
            String location = null;
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                if (colon > 0 && head[i].substring(0, colon).strip().equalsIgnoreCase("location")) {
                    location = head[i].substring(colon + 1).strip();
                }
            }
            return new Transport.Response(Integer.parseInt(status[1]), location, in);
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e instanceof IOException io ? io : new IOException(e);
        }
    }

    /** The response head up to the blank line, at most {@link #MAX_HEAD} bytes. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int last4 = 0;
        while (last4 != 0x0D0A0D0A) {
            int c = in.read();
            if (c < 0 || b.size() >= MAX_HEAD) {
                throw new IOException("bad response head");
            }
            b.write(c);
            last4 = last4 << 8 | c;
        }
        return b.toString(StandardCharsets.ISO_8859_1).strip();
    }
}
