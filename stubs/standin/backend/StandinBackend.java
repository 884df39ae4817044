// Stand-in for the Architect backend servers (stubs/): WebSocket backend, sign-in and share service.
package standin.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Starts the stand-in backend on 127.0.0.1 at one port. The client derives the sign-in origin
 * from {@code backendUrl} with the same host and port, so one listener takes every connection
 * there and hands a WebSocket upgrade to the WebSocket server and any other request to the HTTP
 * server (sign-in, share service, pages), both on internal loopback ports.
 *
 * <p>Run as {@code standin.backend.StandinBackend <port>}; the config then carries
 * {@code "backendUrl":"ws://127.0.0.1:<port>/ws"} and {@code "shareServiceUrl":"http://127.0.0.1:<port>"}.
 * Console lines on standard input: {@code notice <key> [args…]}, {@code account_info [field=value…]},
 * {@code close <code> [reason]} (1012 restart, 4409 replaced, 4403 revoked), {@code release <version> [<min_version>]}.
 */
public final class StandinBackend {
    private static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:\\s*websocket\\s*$");

    private final ServerSocket front;
    private final Sessions sessions;
    private final HttpServer http;

    private StandinBackend(ServerSocket front, Sessions sessions, HttpServer http) {
        this.front = front;
        this.sessions = sessions;
        this.http = http;
    }

    /** Starts every service; {@code port} 0 picks a free one (see {@link #port()}). */
    public static StandinBackend start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        SignIn signIn = new SignIn();
        ShareService shares = new ShareService(signIn);
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // One request per connection: the front routes a connection once, by its first request.
            ex.getResponseHeaders().set("Connection", "close");
            try {
                if (path.startsWith("/api/v1/device/") && ex.getRequestMethod().equals("POST")) signIn.device(ex, path.substring(15));
                else if (path.startsWith("/api/v1/")) shares.handle(ex, path.substring(8));
                else if (path.equals("/link") || path.startsWith("/link/")) signIn.page(ex, path);
                else if (path.equals("/billing")) SignIn.html(ex, 200, "Plans", "No plan can be bought here.");
                else if (path.equals("/privacy.html")) SignIn.html(ex, 200, "Privacy", "This stand-in keeps everything in memory only.");
                else SignIn.error(ex, 404, "not_found", null);
            } finally {
                System.out.println("[http] " + ex.getRequestMethod() + " " + path + " -> " + ex.getResponseCode());
                ex.close();
            }
        });
        http.start();
        Sessions sessions = new Sessions(new InetSocketAddress(loopback, 0), signIn);
        sessions.startAndWait();
        ServerSocket front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(loopback, port));
        StandinBackend b = new StandinBackend(front, sessions, http);
        Thread.ofPlatform().daemon().name("standin-front").start(b::accept);
        System.out.println("[standin] backend on ws://127.0.0.1:" + b.port() + "/ws, sign-in and shares on http://127.0.0.1:" + b.port());
        return b;
    }

    public int port() {
        return front.getLocalPort();
    }

    /** Runs a console line (see the class comment). */
    public void command(String line) {
        sessions.command(line);
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        sessions.shutdown();
        http.stop(0);
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket s = front.accept();
                Thread.ofVirtual().start(() -> route(s));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Reads the request head and splices the connection to the WebSocket or the HTTP server. */
    private void route(Socket in) {
        try (in; Socket out = new Socket()) {
            InputStream is = in.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c, match = 0;
            while (match < 4 && head.size() < 65536 && (c = is.read()) >= 0) {
                head.write(c);
                match = c == "\r\n\r\n".charAt(match) ? match + 1 : (c == '\r' ? 1 : 0);
            }
            boolean ws = UPGRADE.matcher(head.toString(StandardCharsets.ISO_8859_1)).find();
            out.connect(new InetSocketAddress(front.getInetAddress(), ws ? sessions.getPort() : http.getAddress().getPort()));
            out.getOutputStream().write(head.toByteArray());
            Thread.ofVirtual().start(() -> {
                try {
                    is.transferTo(out.getOutputStream());
                    out.shutdownOutput();
                } catch (IOException gone) {
                    // the other direction ends the splice
                }
            });
            out.getInputStream().transferTo(in.getOutputStream());
        } catch (IOException gone) {
            // connection dropped
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: standin.backend.StandinBackend <port>");
            System.exit(2);
        }
        StandinBackend b = start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.isBlank()) b.command(line.strip());
        }
        new CountDownLatch(1).await();
    }
}
