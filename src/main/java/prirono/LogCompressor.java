package prirono;

import java.io.IOException;

import prirono.util.ByteArray;
import prirono.util.ByteUtils;

/**
 * Packs a serialized log batch for sending: one byte naming the packing (0 for none, 1 for
 * gzip), then the packed bytes.
 */
public final class LogCompressor {

	private LogCompressor() {
	}

	/**
	 * Appends the batch in source to target, packed as method says.
	 */
	public static void compress(ByteArray target, ByteArray source, byte method) {
		target.writeByte(method);
		if (method == 1) {
			try {
				ByteUtils.gzip(source, target);
			} catch (IOException e) {
				// The packing runs in memory only, so this cannot happen.
				throw new IllegalStateException("Cannot gzip log batch: " + e.getMessage());
			}
		} else {
			source.copyTo(target);
		}
	}
}
