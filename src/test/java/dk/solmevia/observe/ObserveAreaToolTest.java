package dk.solmevia.observe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.HostTest;
import dk.solmevia.net.ServerMessage;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The observe_area tool in the whole client started by the host, connected to the backend stand-in. */
class ObserveAreaToolTest extends HostTest {
    /** The player starts the run on its card; blocks set in the box during the run reach the summary. */
    @Test
    void aRunSeesTheBlocksChangedDuringIt() throws Exception {
        await("the backend's welcome offering observe_area", 200, session::engineerAvailable);
        // The run's clock counts game ticks, so 30 s of game time need not take 30 s.
        host.unthrottle();
        host.line("press open_terminal");
        CompletableFuture<String> f = session.tools().dispatch(new ServerMessage.ToolCall("o1", ObserveController.TOOL,
                JsonParser.parseString("{\"min\":{\"x\":0,\"y\":-61,\"z\":0},\"max\":{\"x\":8,\"y\":-55,\"z\":8},"
                        + "\"seconds\":30,\"sample_ticks\":5}").getAsJsonObject()));
        host.line("wait 2");
        assertTrue(host.screenText().contains("Watch the farm for 30 seconds?"), host.screenText());
        host.line("key 1"); // Start
        host.line("wait 100");
        host.line("setblock 2 -60 2 stone");
        host.line("fill 4 -60 4 5 -59 5 glass");
        host.line("setblock 20 -60 20 stone"); // outside the box
        host.line("wait 100");
        assertFalse(f.isDone(), "the run ended early");
        await("observe_area's answer within its 600 ticks", 800, f::isDone);

        JsonObject o = JsonParser.parseString(f.get()).getAsJsonObject();
        assertTrue(o.get("ok").getAsBoolean(), o.toString());
        JsonObject r = o.getAsJsonObject("result");
        assertEquals("complete", r.get("ended").getAsString(), r.toString());
        JsonObject totals = r.getAsJsonObject("totals");
        assertEquals(9, totals.get("block_changes").getAsInt(), totals.toString());
        assertEquals(8, totals.getAsJsonObject("changes").get("glass").getAsInt());
        assertEquals(1, totals.getAsJsonObject("changes").get("stone").getAsInt());
        assertEquals(9, r.getAsJsonArray("cells").size());
    }
}
