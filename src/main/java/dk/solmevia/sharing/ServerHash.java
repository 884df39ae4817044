package dk.solmevia.sharing;

import com.google.common.net.HostAndPort;

import java.net.IDN;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

import org.jspecify.annotations.Nullable;

/**
 * Derives the {@code serverHash} for the server this client is currently connected to, from the
 * saved server entry's address. LAN and integrated servers produce no hash.
 */
public final class ServerHash {

    /** The Minecraft default, applied when an address omits the port. */
    public static final int DEFAULT_PORT = 25565;

    private ServerHash() {}

    /**
     * The canonical form of a server address: {@code host:port}, lower-case ASCII, IPv6 hosts in
     * brackets. Returns {@code null} for a blank, over-long or malformed address, or a port outside
     * 1-65535.
     */
    public static @Nullable String normalize(@Nullable String address) {
        // Anything longer than 255 characters is refused before parsing.
        if (address == null || address.isBlank() || address.length() > 255) {
            return null;
        }
        try {
            // Example: "Example.org" becomes "example.org:25565". A malformed address or port
            // makes HostAndPort throw IllegalArgumentException, which gives null.
            HostAndPort hp = HostAndPort.fromString(address.strip()).withDefaultPort(DEFAULT_PORT);
            // IDN converts a Unicode host to its ASCII form before lower-casing, so spellings of
            // the same host normalize alike. IDN failures also throw IllegalArgumentException.
            String host = IDN.toASCII(hp.getHost()).toLowerCase(Locale.ROOT);
            // Trailing root dots don't change the host.
            while (host.endsWith(".")) {
                host = host.substring(0, host.length() - 1);
            }
            if (host.isEmpty()) {
                return null;
            }
            int port = hp.getPort();
            if (port < 1 || port > 65535) {
                return null;
            }
            // Any colon left in the host is an IPv6 address: bracket it so host:port stays unambiguous.
            return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
        } catch (IllegalArgumentException unsupported) {
            return null;
        }
    }

    /** The canonical address's SHA-256, or blank when it has none (see {@link #normalize}). */
    public static String of(@Nullable String address) {
        String n = normalize(address);
        // Hashes the canonical form, so addresses that normalize alike share one hash. The blank
        // result means no hash.
        return n == null ? "" : McDigest.sha256Hex(n);
    }

    /** The hash of the connected multiplayer server, or blank when there is none to vouch for. */
    public static String current(Minecraft mc) {
        // Singleplayer, integrated and LAN sessions have no address to hash.
        if (mc.player == null || mc.hasSingleplayerServer() || mc.isLocalServer()) {
            return "";
        }
        ServerData server = mc.getCurrentServer();
        if (server == null || server.isLan()) {
            return "";
        }
        return of(server.ip);
    }
}
