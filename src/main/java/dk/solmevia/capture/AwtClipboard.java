package dk.solmevia.capture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

/**
 * The desktop clipboard as a {@link ClipboardPaste.Source}, read through AWT.
 *
 * <p>Reads copied files as a list of paths, images as PNG bytes, and HTML text.
 */
final class AwtClipboard implements ClipboardPaste.Source {

	/**
	 * False on a headless JVM, or when AWT cannot be loaded at all.
	 */
	static boolean available() {
		// LinkageError is caught as well, so a JVM without loadable AWT reports unavailable
		// instead of failing.
		try {
			return !GraphicsEnvironment.isHeadless();
		} catch (final RuntimeException | LinkageError e) {
			return false;
		}
	}

	private @Nullable Transferable contents() {
		/* Re-read from the toolkit on every call, so each read sees the
		 * clipboard as it is now. */
		try {
			final Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();

			// A failure here is caught below and treated as an empty clipboard.
			return c.getContents(null);
		} catch (final RuntimeException e) {
			/* E.g. a clipboard another process holds: treat it as empty. */
			return null;
		}
	}

	@Override
	public boolean supported() {
		// Always true once constructed; available() is the check for whether AWT can be used.
		return true;
	}

	@Override
	public List<Path> files() {
		final Transferable t = this.contents();
		if (t == null || !t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		return List.of();
	}

		try {
			final List<Path> out = new ArrayList<>();
			for (final Object o : (java.util.List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)) {
			// Entries that are not File objects are skipped.
			if (o instanceof final File f) {
			out.add(f.toPath());
		}
		}

		return out;
		} catch (final IOException | RuntimeException | UnsupportedFlavorException e) {
			return List.of();
		}
	}

	@Override
	public byte @Nullable [] image(final long maxBytes) throws ClipboardPaste.TooBigException {
		final Transferable t = this.contents();
		if (t == null || !t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
		return null;
	}

		try {
			final Image img = (Image) t.getTransferData(DataFlavor.imageFlavor);

			// AWT returns -1 for dimensions not yet known, which the check below turns into null.
			final int w = img.getWidth(null);
			final int h = img.getHeight(null);

			if (w <= 0 || h <= 0) {
				return null;
			}

			/* Refuse before copying: w*h*4 bytes is what the copy below takes. */
			if ((long) w * h * 4L > maxBytes) {
				throw new ClipboardPaste.TooBigException((long) w * h * 4L);
			}

			/* Drawn onto a white RGB canvas, so transparent areas come out
			 * white, then encoded as PNG. */
			final BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = bi.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.drawImage(img, 0, 0, null);
			g.dispose();

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", out);

			return out.toByteArray();
		} catch (final IOException | RuntimeException | UnsupportedFlavorException e) {
			return null;
		}
	}

	@Override
	public @Nullable String html() {
		final Transferable t = this.contents();
		if (t == null) {
			return null;
		}

		try {
			// The flavor asks for HTML as a String. A ClassNotFoundException from this constructor
			// is caught below and yields null.
			final DataFlavor html = new DataFlavor("text/html;class=java.lang.String");

			return t.isDataFlavorSupported(html) ? (String) t.getTransferData(html) : null;
		} catch (final ClassNotFoundException | IOException | RuntimeException | UnsupportedFlavorException e) {
			return null;
		}
	}
}
