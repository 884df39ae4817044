package dk.solmevia.account;

/** Result of a completed login, the credentials the rest of the flow needs. */
public record Tokens(String accessToken, int accessExpiresIn, String refreshToken,
                     String deviceId, String emailMasked, String mcName) {
    /** Redacts the credentials: a token must never end up in a log line or a crash report. */
    @Override
    public String toString() {
        // Only the device id, Minecraft name and expiry are shown; both tokens and the masked
        // email are left out.
        return "Tokens[device=" + this.deviceId + ", mc=" + this.mcName
                + ", access_expires_in=" + this.accessExpiresIn + "]";
    }
}
