package dk.solmevia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dk.solmevia.ArchitectSession;
import dk.solmevia.ArchitectSession.SubmitResult;
import dk.solmevia.ClientHarness;
import dk.solmevia.chat.ChatEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's session against the backend stand-in: streamed replies and tool calls. */
class BackendChatTest {
    @TempDir
    static Path gameDir;
    static ClientHarness h;
    static final List<ServerMessage> frames = new CopyOnWriteArrayList<>();
    static final List<String> toolResults = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        h = ClientHarness.start(gameDir, true);
        h.session.addTrafficObserver(new ArchitectSession.TrafficObserver() {
            @Override public void onFrame(ServerMessage message) { frames.add(message); }
            @Override public void onToolResult(ServerMessage.ToolCall call, String result) { toolResults.add(result); }
        });
    }

    @AfterAll
    static void stop() {
        h.stop();
    }

    @Test
    void aMessageGetsItsReplyStreamedIntoTheConversation() throws Exception {
        h.connected();
        frames.clear();

        assertEquals(SubmitResult.SENT, h.type("build a small tower"));
        h.await("the reply", () -> frames.stream().anyMatch(f -> f instanceof ServerMessage.ReplyEnd) && !h.session.isBusy());

        List<ServerMessage> reply = frames.stream().filter(f -> f instanceof ServerMessage.ReplyStart
                || f instanceof ServerMessage.ReplyDelta || f instanceof ServerMessage.ReplyEnd).toList();
        assertInstanceOf(ServerMessage.ReplyStart.class, reply.getFirst());
        assertNotNull(((ServerMessage.ReplyEnd) reply.getLast()).usage());
        List<String> deltas = reply.stream().filter(f -> f instanceof ServerMessage.ReplyDelta)
                .map(f -> ((ServerMessage.ReplyDelta) f).text()).toList();
        assertTrue(deltas.size() > 1, "streamed in pieces: " + deltas);
        ChatEntry shown = h.session.conversation().entries().getLast();
        assertEquals(ChatEntry.Role.ASSISTANT, shown.role());
        assertEquals(String.join("", deltas), shown.text());
        assertTrue(shown.text().startsWith("You wrote: \"build a small tower\"."), shown.text());
    }

    @Test
    void aToolCallGetsItsToolResultBackToTheBackend() throws Exception {
        h.connected();
        toolResults.clear();

        assertEquals(SubmitResult.SENT, h.type("tool list_commands {}"));
        h.await("the reply", () -> !h.session.isBusy() && h.shows(ChatEntry.Role.ASSISTANT, "list_commands"));

        assertEquals(1, toolResults.size());
        var result = JsonParser.parseString(toolResults.getFirst()).getAsJsonObject();
        assertTrue(result.get("ok").getAsBoolean(), result.toString());
        assertTrue(result.toString().contains("\"/model small|medium|large\""), result.toString());
        // The backend answers from the result it received.
        assertTrue(h.shows(ChatEntry.Role.ASSISTANT, "list_commands succeeded"));
    }
}
