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
import dk.solmevia.chat.ReplyProgress;
import dk.solmevia.litematica.export.LitematicExport;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's session against the backend stand-in: streamed replies, tool calls and their steps, the update notice. */
class BackendChatTest extends HostTest {
    static final List<ServerMessage> frames = new CopyOnWriteArrayList<>();
    static final List<String> toolResults = new CopyOnWriteArrayList<>();

    /** The backend offers a newer release from the first welcome on. */
    @Override
    protected void beforeHost() {
        backend.command("release 9.9.9");
    }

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

    @Test
    void theWelcomeOfANewerReleaseShowsTheUpdateNoticeWithItsDownload() {
        ChatEntry notice = awaitValue("the update notice", () -> session.conversation().entries().stream()
                .filter(e -> e.text().equals("Architect 9.9.9 is available.")).findFirst().orElse(null));
        assertEquals(List.of("Download", "Open mods folder"), notice.actions().stream().map(a -> a.label().resolve()).toList());

        // A reconnect's welcome brings its notice too, and the resume that follows it keeps the notice.
        await("the conversation", () -> session.isConnected() && session.conversationId() != null);
        frames.clear();
        backend.command("release 9.9.9 9.0.0");
        backend.command("close 1012");
        await("the resume after the reconnect", () -> frames.stream().dropWhile(f -> !(f instanceof ServerMessage.Welcome))
                .anyMatch(f -> f instanceof ServerMessage.SessionResumed));
        assertTrue(session.conversation().entries().stream()
                .anyMatch(e -> e.text().equals("This Architect version is too old for the server. Please update.")));
    }

    @Test
    void anAnsweredQuestionCountsAStepAndAKeptBuildFinishesAndNudgesTheStudio() throws Exception {
        await("the conversation", () -> session.isConnected() && session.conversationId() != null);
        Supplier<ReplyProgress> last = () -> session.conversation().entries().stream().filter(e -> e.progress() != null)
                .toList().getLast().progress();
        type("tool ask_player {\"question\":\"Which wood?\",\"options\":[{\"label\":\"Oak\"},{\"label\":\"Spruce\"}]}");
        session.ask().choose(awaitValue("the question", () -> session.ask().pending()), 0);
        await("the reply", () -> !session.isBusy());
        assertEquals(1, last.get().steps());

        byte[] row = LitematicExport.write("Row", "tester", "", new BlockPos(0, 0, 0), new BlockPos(2, 0, 0), new int[3],
                List.of(Blocks.OAK_PLANKS.defaultBlockState()));
        type("tool update_ghost {\"name\":\"Row\",\"origin\":{\"x\":5,\"y\":-60,\"z\":5},\"litematic_base64\":\""
                + Base64.getEncoder().encodeToString(row) + "\"}");
        await("the studio nudge", () -> !session.isBusy() && session.conversation().entries().stream()
                .anyMatch(e -> e.text().equals("1 builds changed in your studio.")));
        assertEquals("Build finished", last.get().lines().getFirst().text().resolve());
    }
}
