package dk.solmevia.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Small cryptographic helpers (SHA-256), without leaking the checked exception. */
public final class Hashes {

    private Hashes() {
    }

    /** SHA-256 of the string's bytes with the given charset. */
    public static byte[] sha256(String input, Charset charset) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input.getBytes(charset));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this cannot happen in practice.
            throw new IllegalStateException("SHA-256 is missing", e);
        }
    }

    /** SHA-256 of a (UTF-8) string as a lowercase hex string. */
    public static String sha256Hex(String input) {
        byte[] d = sha256(input, StandardCharsets.UTF_8);
        // 64 characters: 32 digest bytes, two hex digits each.
        StringBuilder b = new StringBuilder(64);
        for (byte x : d) {
            // The mask drops the sign extension of negative bytes; high nibble first in lowercase,
            // so 0xA5 becomes "a5".
            b.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return b.toString();
    }
}
