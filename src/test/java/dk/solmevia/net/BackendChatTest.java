package dk.solmevia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dk.solmevia.ArchitectSession;
import dk.solmevia.ArchitectSession.SubmitResult;
import dk.solmevia.HostTest;
import dk.solmevia.chat.ChatEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's session against the backend stand-in: streamed replies and tool calls. */
class BackendChatTest extends HostTest {
    static final List<ServerMessage> frames = new CopyOnWriteArrayList<>();
    static final List<String> toolResults = new CopyOnWriteArrayList<>();

    /** Runs after the base class's start, before any tick. */
    @BeforeAll
    static void observeTraffic() {
        session.addTrafficObserver(new ArchitectSession.TrafficObserver() {
            @Override public void onFrame(ServerMessage message) { frames.add(message); }
            @Override public void onToolResult(ServerMessage.ToolCall call, String result) { toolResults.add(result); }
        });
    }

    @Test
    void aMessageGetsItsReplyStreamedIntoTheConversation() {
        await("the conversation", () -> session.isConnected() && session.conversationId() != null);
        frames.clear();

        assertEquals(SubmitResult.SENT, type("build a small tower"));
        await("the reply", () -> frames.stream().anyMatch(f -> f instanceof ServerMessage.ReplyEnd) && !session.isBusy());

        List<ServerMessage> reply = frames.stream().filter(f -> f instanceof ServerMessage.ReplyStart
                || f instanceof ServerMessage.ReplyDelta || f instanceof ServerMessage.ReplyEnd).toList();
        assertInstanceOf(ServerMessage.ReplyStart.class, reply.getFirst());
        assertNotNull(((ServerMessage.ReplyEnd) reply.getLast()).usage());
        List<String> deltas = reply.stream().filter(f -> f instanceof ServerMessage.ReplyDelta)
                .map(f -> ((ServerMessage.ReplyDelta) f).text()).toList();
        assertTrue(deltas.size() > 1, "streamed in pieces: " + deltas);
        ChatEntry shown = session.conversation().entries().getLast();
        assertEquals(ChatEntry.Role.ASSISTANT, shown.role());
        assertEquals(String.join("", deltas), shown.text());
        assertTrue(shown.text().startsWith("You wrote: \"build a small tower\"."), shown.text());
    }

    @Test
    void aToolCallGetsItsToolResultBackToTheBackend() {
        await("the conversation", () -> session.isConnected() && session.conversationId() != null);
        toolResults.clear();

        assertEquals(SubmitResult.SENT, type("tool list_commands {}"));
        await("the reply", () -> !session.isBusy() && session.conversation().entries().stream()
                .anyMatch(e -> e.role() == ChatEntry.Role.ASSISTANT && e.text().contains("list_commands")));

        assertEquals(1, toolResults.size());
        var result = JsonParser.parseString(toolResults.getFirst()).getAsJsonObject();
        assertTrue(result.get("ok").getAsBoolean(), result.toString());
        assertTrue(result.toString().contains("\"/model small|medium|large\""), result.toString());
        // The backend answers from the result it received.
        assertTrue(session.conversation().entries().stream()
                .anyMatch(e -> e.role() == ChatEntry.Role.ASSISTANT && e.text().contains("list_commands succeeded")));
    }
}
