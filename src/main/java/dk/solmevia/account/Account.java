package dk.solmevia.account;

/**
 * The persisted sign-in state — what {@link AccountFile} writes to {@code architect-account}.
 * The refresh token is stored together with the device id it belongs to; the {@code origin}
 * ties the account to one backend.
 */
public record Account(
        String origin,
        String deviceId,
        String refreshToken,
        String emailMasked,
        String mcName
) {

    /** Deliberately omits the refresh token and the e-mail. */
    @Override
    public String toString() {
        return "Account[origin=" + origin + ", device=" + deviceId + ", mc=" + mcName + "]";
    }

    /** Take the fields from a {@link dk.solmevia.account.Tokens} refresh; only the origin carries over. */
    Account withTokens(Tokens t) {
        // Only the origin is kept from this account; device id, refresh token, masked e-mail and
        // name all come from the refresh, so a new device id replaces the stored one.
        return new Account(origin, t.deviceId(), t.refreshToken(), t.emailMasked(), t.mcName());
    }
}
