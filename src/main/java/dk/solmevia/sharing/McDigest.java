package dk.solmevia.sharing;

import dk.solmevia.util.Hashes;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The digests the sharing code hands to the session service and the share service. */
final class McDigest {

    private McDigest() {
    }

    /** SHA-256 of a (UTF-8) string as 64 lowercase hex digits. */
    static String sha256Hex(String input) {
        return Hashes.sha256Hex(input);
    }

    /**
     * The server id a Minecraft session join uses for {@code input}: the SHA-1 digest read as a
     * signed two's-complement number and written in lowercase hex, so a digest with the top bit
     * set gives a leading minus sign and no leading zeros are kept.
     */
    static String hexDigest(String input) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(input.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(d).toString(16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-1, so this cannot happen in practice.
            throw new IllegalStateException("SHA-1 is missing", e);
        }
    }
}
