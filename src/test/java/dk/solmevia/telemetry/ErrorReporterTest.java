package dk.solmevia.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ErrorReporterTest {

    @Test
    void eachSessionMayTakeItsOwnFiveReports() {
        List<String> sent = new ArrayList<>();
        ErrorReporter r = new ErrorReporter(() -> true, sent::add, Runnable::run, "0.17", "linux", "21");
        r.onConnected();
        r.onWelcome(true);
        for (int line = 1; line <= ErrorReporter.MAX_REPORTS + 1; line++) r.report("tool", failureAt(line));
        assertEquals(ErrorReporter.MAX_REPORTS, sent.size());
        // The next session starts with its own count.
        r.onDisconnected();
        r.onConnected();
        r.onWelcome(true);
        r.report("tool", failureAt(100));
        assertEquals(ErrorReporter.MAX_REPORTS + 1, sent.size());
    }

    /** A failure thrown from its own line, so no two are the same report. */
    private static RuntimeException failureAt(int line) {
        RuntimeException e = new IllegalStateException();
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement("dk.solmevia.Tool", "run", "Tool.java", line)});
        return e;
    }
}
