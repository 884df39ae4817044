package dk.solmevia;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import dk.solmevia.ArchitectSession.SubmitResult;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import standin.backend.StandinBackend;
import standin.host.Host;

/**
 * A test class that runs the mod in the stand-in host against the backend stand-in, one client a
 * class (surefire gives each class its own JVM). One instance serves the class's tests, so that
 * {@link #withBackend} and {@link #beforeHost} can be overridden for its start.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class HostTest {
    /** Kept after the class: the mod's background saves may still be writing when it ends. */
    @TempDir(cleanup = CleanupMode.NEVER)
    protected static Path gameDir;
    protected static StandinBackend backend;
    protected static Host host;
    protected static ArchitectSession session;

    /** The client and its mods start on this thread, which stays the client thread. */
    @BeforeAll
    void start() throws Exception {
        if (withBackend()) backend = StandinBackend.start(0);
        beforeHost();
        // Without a backend the client is pointed at port 1, where none listens.
        host = Host.start(gameDir, backend == null ? 1 : backend.port());
        session = ArchitectClient.session();
    }

    /** Whether a backend stand-in runs; without one, tool calls come straight from the test. */
    protected boolean withBackend() {
        return true;
    }

    /** Runs once the backend is up and before the client starts. */
    protected void beforeHost() throws Exception {
    }

    @AfterAll
    void stop() {
        host.quit();
        if (backend != null) backend.stop();
    }

    /** Submits a line as the terminal's Enter does, then lets a tick pass. */
    protected static SubmitResult type(String line) {
        SubmitResult r = session.submit(line);
        host.line("wait 1");
        return r;
    }

    /** Lets ticks pass until {@code done} holds, failing after 300 ticks (15 seconds). */
    protected static void await(String what, BooleanSupplier done) {
        await(what, 300, done);
    }

    /** Lets ticks pass until {@code done} holds, failing after {@code ticks} ticks. */
    protected static void await(String what, int ticks, BooleanSupplier done) {
        awaitValue(what, ticks, () -> done.getAsBoolean() ? true : null);
    }

    /** Lets ticks pass until {@code value} is non-null, failing after 300 ticks (15 seconds), and returns it. */
    protected static <T> T awaitValue(String what, Supplier<T> value) {
        return awaitValue(what, 300, value);
    }

    private static <T> T awaitValue(String what, int ticks, Supplier<T> value) {
        T got = value.get();
        for (int i = 0; i < ticks && got == null; i++) {
            host.line("wait 1");
            got = value.get();
        }
        assertNotNull(got, "timed out waiting for " + what);
        return got;
    }
}
