package dk.solmevia.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dk.solmevia.i18n.Tr;
import dk.solmevia.tools.ToolRegistry;

import java.util.List;

/**
 * {@code list_commands}: the slash-command reference as a compact JSON — names, syntax signatures
 * and one-line descriptions generated from {@link SlashCommands} itself, so the list cannot drift
 * from the registry.
 *
 * <p>Commands that take arguments and offer known values list them, capped at {@link #MAX_VALUES}.
 * Descriptions are in English.
 */
public final class ListCommandsTool {
    public static final String TOOL = "list_commands";
    /** Most argument values listed per command. */
    static final int MAX_VALUES = 16;

    private ListCommandsTool() {}

    public static void register(ToolRegistry tools, SlashCommands commands) {
        tools.register(TOOL, args -> toJson(commands));
    }

    /**
     * The reference shape: {@code {"commands": [{"name", "syntax", "description", "args"?}]}}. {@code args}
     * appears only where the command offers values.
     */
    public static JsonObject toJson(SlashCommands commands) {
        var list = new JsonArray();
        for (var name : commands.names()) {
            var o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("syntax", commands.syntax(name));
            // The English text is used whatever the player's language.
            o.addProperty("description", Tr.of(SlashCommands.descriptionKey(name)).english());
            var spec = commands.args(name);
            if (spec.takesArgs()) {
                var values = spec.valuesSafely();
                // A command that takes arguments but offers no values gets no args key.
                if (!values.isEmpty()) {
                    var v = new JsonArray();
                    // At most MAX_VALUES, in registered order. The rest are dropped silently.
                    values.stream().limit(MAX_VALUES).forEach(v::add);
                    o.add("args", v);
                }
            }
            list.add(o);
        }
        var out = new JsonObject();
        out.add("commands", list);
        return out;
    }
}
