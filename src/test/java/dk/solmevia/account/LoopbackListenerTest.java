package dk.solmevia.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LoopbackListenerTest {

    @Test
    void browserRedirectDeliversTheCode() throws Exception {
        String state = LoopbackListener.newState();
        CompletableFuture<String> got = new CompletableFuture<>();
        LoopbackListener l = LoopbackListener.start(state, 30_000, "Signed in", "You can close this tab.", got::complete);
        try {
            HttpClient http = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + l.port() + "/?code=";
            // A redirect with another state is refused and delivers nothing.
            assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(base + "x&state=other")).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
            HttpResponse<String> page = http.send(HttpRequest.newBuilder(
                    URI.create(base + "auth-123&state=" + state)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertEquals("auth-123", got.get(5, TimeUnit.SECONDS));
            assertFalse(l.isOpen());
        } finally {
            l.close();
        }
    }
}
