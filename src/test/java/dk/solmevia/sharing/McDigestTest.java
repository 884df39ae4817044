package dk.solmevia.sharing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class McDigestTest {

    @Test
    void serverIdOfANegativeDigestIsSignedHex() {
        // SHA-1 of "jeb_" has its top bit set, so the session join's server id is negative.
        assertEquals("-7c9d5b0044c130109a5d7b5fb5c317c02b4e28c1", McDigest.hexDigest("jeb_"));
    }
}
