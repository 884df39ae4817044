package dk.solmevia.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ListCommandsToolTest {

    @Test
    void listsVisibleCommandsWithSyntaxAndAtMostSixteenValues() {
        var c = SlashCommands.withDefaults();
        List<String> many = IntStream.range(0, 20).mapToObj(i -> "v" + i).toList();
        c.register("style", (ctx, args) -> {}, new SlashCommands.ArgSpec("<name>|off", () -> many));
        c.register("report", (ctx, args) -> {}, SlashCommands.ArgSpec.free("[reason]"));
        c.setHidden("observe"::equals);

        var commands = ListCommandsTool.toJson(c).getAsJsonArray("commands");

        assertEquals(List.of("new", "report", "style"),
                commands.asList().stream().map(e -> e.getAsJsonObject().get("name").getAsString()).toList());
        JsonObject style = commands.get(2).getAsJsonObject();
        assertEquals("/style <name>|off", style.get("syntax").getAsString());
        assertEquals(many.subList(0, 16),
                style.getAsJsonArray("args").asList().stream().map(e -> e.getAsString()).toList());
        assertFalse(style.get("description").getAsString().isEmpty());
        assertEquals("/new", commands.get(0).getAsJsonObject().get("syntax").getAsString());
        assertFalse(commands.get(0).getAsJsonObject().has("args"));
        assertFalse(commands.get(1).getAsJsonObject().has("args"));
    }
}
