package dk.solmevia.account;

import org.jspecify.annotations.Nullable;

/** The backend answered with a status code. */
public final class ApiException extends Exception {
    private final int status;
    private final String code;
    private final @Nullable String key;
    private final int retryAfter;

    public ApiException(int status, String code, @Nullable String key) {
        // 0 means the server gave no wait.
        this(status, code, key, 0);
    }

    public ApiException(int status, String code, @Nullable String key, int retryAfter) {
        // The message carries only the status and code, not the key.
        super("HTTP " + status + " " + code);
        this.status = status;
        this.code = code;
        this.key = key;
        this.retryAfter = retryAfter;
    }

    /** Seconds to wait, from the server; {@code 0} when it said nothing. */
    public int retryAfter() { return retryAfter; }

    public int status() { return status; }
    public String code() { return code; }
    public @Nullable String key() { return key; }
}
