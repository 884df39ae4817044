package dk.solmevia.account;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dk.solmevia.provider.SecretFile;
import dk.solmevia.util.Gsons;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The account file, stored through a {@link SecretFile}. An origin guard makes sure an account
 * of another backend is never picked up.
 */
public final class AccountFile {

    /** Default file name. */
    public static final String NAME = "architect-account";

    private static final Gson GSON = Gsons.PLAIN;

    /** Same SLF4J channel the session logs on. */
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    private final SecretFile file;

    public AccountFile(Path path) {
        file = new SecretFile(path);
    }

    /** The path of the underlying file. */
    public Path path() {
        return file.path();
    }

    /**
     * Parse the file, returning {@code null} when it is absent, malformed, belongs to another
     * backend, or lacks the refresh token or device id.
     *
     * @param expectedOrigin the configured backend origin; any other {@code origin} field in
     *                       the file means another backend's account
     */
    public @Nullable Account load(String expectedOrigin) {
        String raw = file.read();
        if (raw == null) {
            return null;
        }
        try {
            // A top-level value that is not an object makes getAsJsonObject throw
            // IllegalStateException, which the catch below turns into null.
            JsonObject o = JsonParser.parseString(raw).getAsJsonObject();
            Account a = new Account(
                    string(o, "origin"),
                    string(o, "device_id"),
                    string(o, "refresh_token"),
                    string(o, "email_masked"),
                    string(o, "mc_name"));
            // A missing origin reads as an empty string, which fails this check for any non-empty
            // expected origin.
            if (!a.origin().equals(expectedOrigin)) {
                LOG.info("Architect: {} belongs to another backend ({}); ignoring it", file.path(), a.origin());
                return null;
            }
            // Because absent fields read as empty strings, a missing token or device id is
            // rejected here, just like a blank one.
            if (a.refreshToken().isEmpty() || a.deviceId().isEmpty()) {
                return null;   // nothing to resume the session with
            }
            return a;
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            LOG.warn("Architect: {} is not a valid account file; ignoring it", file.path());
            return null;
        }
    }

    /**
     * Persist {@code account}.
     *
     * @return whether the write succeeded
     */
    public boolean save(Account account) {
        JsonObject o = new JsonObject();
        o.addProperty("origin", account.origin());
        o.addProperty("device_id", account.deviceId());
        o.addProperty("refresh_token", account.refreshToken());
        o.addProperty("email_masked", account.emailMasked());
        o.addProperty("mc_name", account.mcName());
        // The file content is compact JSON followed by one newline; the result of the write is
        // returned so callers can tell a failed save.
        return file.write(GSON.toJson(o) + "\n");
    }

    /** Whether an account file is present. */
    public boolean exists() {
        return file.exists();
    }

    /** Delete the file. */
    public boolean delete() {
        return file.delete();
    }

    private static String string(JsonObject o, String key) {
        // Absent keys, JSON null, objects and arrays all read as an empty string, while numbers
        // and booleans read in their string form, so no field of the Account is ever null.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
