/*
 * Tests the mark_blocks tool in a client started by the host, without a backend. One test marks
 * loose cells and checks how they are deduplicated and merged into boxes, then checks the marker
 * sets and the action-bar message. The other marks a cell, then adds a labelled box as a second
 * set, and checks the counts reported across both sets.
 */
package dk.solmevia.markers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.HostTest;
import dk.solmevia.net.ServerMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The backend's mark_blocks tool in the whole client started by the host, the player in a world. */
class MarkBlocksToolTest extends HostTest {

    /** No backend: the tool calls come straight from the test. */
    @Override
    protected boolean withBackend() {
        return false;
    }

    @Test
    void cellsAreMarkedAsMergedBoxes() throws Exception {
        // Six cells with [2,-60,2] given twice: five distinct cells, of which four form a 2 by 2
        // square that becomes one box and the lone cell another.
        JsonObject r = call("{\"cells\":[[1,-60,1],[2,-60,1],[1,-60,2],[2,-60,2],[2,-60,2],[9,-55,9]]}");
        assertEquals(5, r.get("marked").getAsInt());
        assertEquals(2, r.get("boxes").getAsInt());
        assertEquals(1, r.get("duplicates").getAsInt());
        assertEquals("yellow", r.get("color").getAsString());

        List<Markers.MarkerSet> sets = MarkerFeature.markers().sets();
        assertEquals(1, sets.size());
        assertEquals(List.of(new MarkerBox(1, -60, 1, 2, -60, 2), new MarkerBox(9, -55, 9, 9, -55, 9)),
                sets.getFirst().boxes());
        // Lets a tick pass so the action-bar message reaches the transcript.
        host.line("wait 1");
        assertTrue(host.transcript().contains("[actionbar] Marked 5 blocks."), host.transcript());
    }

    @Test
    void boxesAreAddedBesideEarlierMarks() throws Exception {
        call("{\"cells\":[[0,-60,0]]}");
        // The box's corners are given in reverse order; with add set, the earlier mark stays as
        // its own set.
        JsonObject r = call("{\"boxes\":[[3,-59,3,0,-60,0]],\"label\":\"Cellar\",\"add\":true}");
        // The box spans 4 by 2 by 4 = 32 cells, and the earlier single cell brings the total to
        // 33.
        assertEquals(32, r.get("marked").getAsInt());
        assertEquals("cyan", r.get("color").getAsString());
        assertEquals(2, r.get("sets").getAsInt());
        assertEquals(33, r.get("total_marked").getAsInt());

        Markers.MarkerSet added = MarkerFeature.markers().sets().getLast();
        assertEquals("Cellar", added.label());
        // The stored box is normalized to its minimum and maximum corners.
        assertEquals(List.of(new MarkerBox(0, -60, 0, 3, -59, 3)), added.boxes());
    }

    /** Dispatches mark_blocks as the backend calls it and returns the tool's result. */
    private static JsonObject call(String args) throws Exception {
        // get blocks until the tool answers, and the frame must report ok before its result is
        // returned.
        String frame = session.tools().dispatch(new ServerMessage.ToolCall("m1", MarkerFeature.TOOL,
                JsonParser.parseString(args).getAsJsonObject())).get();
        JsonObject o = JsonParser.parseString(frame).getAsJsonObject();
        assertTrue(o.get("ok").getAsBoolean(), frame);
        return o.getAsJsonObject("result");
    }
}
