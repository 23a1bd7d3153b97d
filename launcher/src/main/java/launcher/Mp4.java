/*
 * Walks the MP4 boxes from the stream's position, stepping into moov and skipping every other box
 * whole, until mvhd yields the duration in milliseconds.
 */
package launcher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a video's duration from its MP4 header (moov/mvhd), as a device's media player would. */
final class Mp4 {
	private Mp4() {
	}

	static int durationMillis(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		while (true) {
			long size = in.readInt() & 0xffffffffL;
			String type = new String(new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
			long header = 8;
			if (size == 1) {
				size = in.readLong();
				header = 16;
			}
			// Continuing without a skip reads moov's child boxes next, since they follow its
			// header.
			if (type.equals("moov")) {
				continue;
			}
			if (type.equals("mvhd")) {
				int version = in.readByte();
				in.skipBytes(3);
				long timescale;
				long duration;
				if (version == 1) {
					in.skipBytes(16);
					timescale = in.readInt() & 0xffffffffL;
					duration = in.readLong();
				} else {
					in.skipBytes(8);
					timescale = in.readInt() & 0xffffffffL;
					duration = in.readInt() & 0xffffffffL;
				}
				// For example, timescale 600 and duration 3000 give 3000*1000/600 = 5000 ms; a
				// zero timescale gives 0 rather than dividing by zero.
				return timescale == 0 ? 0 : (int) (duration * 1000 / timescale);
			}
			in.skipNBytes(size - header);
		}
	}
}
