package dk.solmevia.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

/**
 * A single tool implementation, run on the client. Receives the call's arguments as a JSON object
 * and returns the tool's result as a JSON value, which {@link ToolRegistry#dispatch} hands back as
 * {@code tool_result}. A handler signals failure by throwing -- {@link ToolRegistry#dispatch}
 * catches it and turns it into an error result.
 */
@FunctionalInterface
public interface ToolHandler {
    /** Returns the tool's result as JSON. May return {@code null}. */
    @Nullable JsonElement call(JsonObject args) throws Exception;
}
