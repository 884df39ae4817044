package dk.solmevia.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageDownloaderTest {

    @Test
    void pastedImageLinkBecomesAnAttachment() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/cat.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            // The name resolves to a public documentation address; the transport only ever
            // connects to the local server.
            ImageDownloader dl = new ImageDownloader((uri, address) -> ImageDownloader.direct(uri, loopback),
                    host -> new InetAddress[] {InetAddress.getByAddress(host, new byte[] {(byte) 203, 0, 113, 9})});
            ClipboardPaste.Plan plan = ClipboardPaste.plan(
                    "http://pics.example:" + server.getAddress().getPort() + "/cat.png", noClipboard());
            URI link = plan.fetch();
            assertNotNull(link);
            ImageDownloader.Downloaded d = dl.fetch(link);
            Attachment a = PlayerImages.fromBytes(d.data(), "url", d.host());
            assertEquals("pics.example", d.host());
            assertEquals(40, a.width());
            assertEquals(30, a.height());
        } finally {
            server.stop(0);
        }
    }

    private static ClipboardPaste.Source noClipboard() {
        return new ClipboardPaste.Source() {
            public boolean supported() { return false; }
            public List<Path> files() { return List.of(); }
            public byte[] image(long maxBytes) { return null; }
            public String html() { return null; }
        };
    }
}
