package dk.solmevia.creative;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A kept-cells list, decoded. On disk it is zlib over packed little-endian
 * 16-bit {@code x,y,z} triples.
 */
public final class KeptCells {
	private KeptCells() {}

	/**
	 * Inflates and splits {@code data} into interleaved cell coordinates. The
	 * inflated size is capped at {@code maxCells} triples, so a corrupt or
	 * hostile blob is rejected instead of growing without bound.
	 */
	public static int[] parse(byte[] data, long maxCells) throws DataFormatException {
		// A negative maxCells clamps to zero bytes. For example, 1000 cells allow 6000 bytes.
		long maxBytes = Math.max(0, maxCells) * 6; // 3 x 16 bits per kept cell
		Inflater inf = new Inflater();
		inf.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		try {
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				// A stream that stalls needing input or a dictionary is rejected rather than
				// looping forever.
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
					throw new DataFormatException("truncated kept cells");
				}
				out.write(buf, 0, n);
				// The cap is checked after each chunk, so at most one buffer beyond it is ever
				// held.
				if (out.size() > maxBytes) throw new DataFormatException("kept cells too large");
			}
		} finally {
			// end() releases the inflater's native memory even when parsing fails.
			inf.end();
		}
		byte[] raw = out.toByteArray();
		if (raw.length % 6 != 0) throw new DataFormatException("kept cells are not whole x,y,z triples");
		// Each coordinate is read as a sign-extended 16-bit value.
		int[] cells = new int[raw.length / 2];
		for (int i = 0; i < cells.length; i++) {
			// The high byte's sign survives the short cast, so bytes 0xFF,0xFF give -1.
			cells[i] = (short) ((raw[2 * i] & 0xff) | (raw[2 * i + 1] << 8));
		}
		return cells;
	}
}
