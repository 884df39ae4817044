package dk.solmevia.account;

/** What the backend's device endpoints do, as the account client sees them. */
public interface DeviceApi {
    /**
     * attemptId goes back into verify(); the nonce goes into the session join.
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
    Started start(String modVersion, String mcVersion) throws ApiException;

    Verified verify(String attemptId, String username) throws ApiException;

    EmailSent email(String deviceCode, String email) throws ApiException;

    /**
     * Asks for tokens with the device code from verify().
     */
    Tokens token(String deviceCode) throws ApiException;

    record Authorized(String requestId, int expiresIn) {
    }

    /**
     * The redirect port is where the local browser callback listens.
     */
    Authorized authorize(String deviceCode, String codeChallenge, int redirectPort, String state)
            throws ApiException;

    Tokens exchange(String deviceCode, String code, String codeVerifier) throws ApiException;

    /**
     * Trades a refresh token for fresh tokens.
     */
    Tokens refresh(String refreshToken) throws ApiException;

    /**
     * Ends the session tied to the refresh token.
     */
    void logout(String refreshToken) throws ApiException;
}
