package dk.solmevia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dk.solmevia.ArchitectClient;
import dk.solmevia.ArchitectSession;
import dk.solmevia.ArchitectSession.SubmitResult;
import dk.solmevia.chat.ChatEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.backend.StandinBackend;
import standin.host.Host;

/** The mod's session against the backend stand-in: streamed replies and tool calls. */
class BackendChatTest {
    @TempDir
    static Path gameDir;
    static StandinBackend backend;
    static Host host;
    static ArchitectSession session;
    static final List<ServerMessage> frames = new CopyOnWriteArrayList<>();
    static final List<String> toolResults = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        backend = StandinBackend.start(0);
        host = Host.start(gameDir, backend.port());
        session = ArchitectClient.session();
        session.addTrafficObserver(new ArchitectSession.TrafficObserver() {
            @Override public void onFrame(ServerMessage message) { frames.add(message); }
            @Override public void onToolResult(ServerMessage.ToolCall call, String result) { toolResults.add(result); }
        });
    }

    @AfterAll
    static void stop() {
        host.quit();
        backend.stop();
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

    /** Submits a line as the terminal's Enter does, then lets a tick pass. */
    private static SubmitResult type(String line) {
        SubmitResult r = session.submit(line);
        host.line("wait 1");
        return r;
    }

    private static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) host.line("wait 1");
        assertTrue(done.getAsBoolean(), "timed out waiting for " + what);
    }
}
