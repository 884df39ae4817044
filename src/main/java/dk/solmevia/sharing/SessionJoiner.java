package dk.solmevia.sharing;

import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Registers the signed-in account with the session service for a {@code serverHash}.
 *
 * <p>{@link #live} picks a stub in Fabric's development environment and the real Mojang joiner otherwise.
 */
public interface SessionJoiner {

    /** The account the join was made for. */
    record Identity(String username, UUID uuid) {}

    /**
     * A checked exception, so every caller must handle a join that could not be made.
     */
    final class NoSessionException extends Exception {
        public NoSessionException(String message) {
            super(message);
        }
    }

    /** Registers the session and returns the account it was made for. */
    Identity join(String serverHash) throws NoSessionException;

    /** The mode-appropriate joiner for this installation. */
    static SessionJoiner live() {
        // Chosen on each call from Fabric's development-environment flag.
        return FabricLoader.getInstance().isDevelopmentEnvironment()
                ? new StubSessionJoiner()
                : new MojangSessionJoiner();
    }
}
