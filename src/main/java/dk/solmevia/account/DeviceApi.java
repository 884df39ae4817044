package dk.solmevia.account;

/** What the backend's device endpoints do, as the account client sees them. */
public interface DeviceApi {
    /**
     * attemptId and nonce go back into verify(); attemptId is used again in exchange().
     */
    record Started(String attemptId, String nonce, int expiresIn) {
    }

    /** The backend vouched for the name; {@code mcName} is what the card shows. */
    record Verified(String deviceCode, String userCode, String verificationUri,
                    int expiresIn, int interval, String mcName) {
        @Override
        public String toString() {
            // Leaves out the device and user codes, which are live credentials.
            return "Verified[mc=" + mcName + ", expiresIn=" + expiresIn + ", interval=" + interval + "]";
        }
    }

    /** The email went out; {@code emailMasked} is what to show, {@code expiresIn} how long it will work. */
    record EmailSent(String emailMasked, int expiresIn) {
    }

    /**
     * Starts an attempt that verify() completes.
     */
    Started start(String gpv1, String mcName) throws ApiException;

    Verified verify(String attemptId, String nonce) throws ApiException;

    EmailSent email(String deviceCode, String email) throws ApiException;

    /**
     * Asks for tokens with the device code from verify().
     */
    Tokens token(String deviceCode) throws ApiException;

    record Authorized(String requestId, int expiresIn) {
    }

    /**
     * The port is where the local browser callback listens.
     */
    Authorized authorize(String deviceCode, String requestId, int port, String challenge)
            throws ApiException;

    Tokens exchange(String attemptId, String authCode, String verifier) throws ApiException;

    /**
     * Trades a refresh token for fresh tokens.
     */
    Tokens refresh(String refreshToken) throws ApiException;

    /**
     * Ends the session tied to the refresh token.
     */
    void logout(String refreshToken) throws ApiException;
}
