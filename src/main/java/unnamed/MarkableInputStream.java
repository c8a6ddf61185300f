/*
 * Gives mark and reset to any InputStream by wrapping it in a BufferedInputStream whose buffer
 * holds size bytes.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * An InputStream with mark and reset, over a stream that may have neither.
 */
public final class MarkableInputStream extends BufferedInputStream {
	public MarkableInputStream(InputStream in, int size) {
		super(in, size);
	}
}
