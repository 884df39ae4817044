package dk.solmevia.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

/**
 * Runs a tool and completes with its JSON result (see {@link ToolHandler} for the result
 * contract). A handler that finishes inline just returns a completed future.
 */
@FunctionalInterface
public interface AsyncToolHandler {
    /**
     * May return null instead of a future; ToolRegistry treats that as a null result.
     */
    CompletableFuture<JsonElement> call(JsonObject args) throws Exception;
}
