/*
 * Appends 14 zero bytes to in for the header, then adds the payload from out, gzipped for protocol
 * 1 or copied for 0 and any other value. It then writes the packing header over the reserved span.
 * The length passed counts the reserved bytes: if in held 100 bytes and the payload is 50, the
 * header gets start 100 and length 64.
 */
package prirono;

import java.io.IOException;

import prirono.util.ByteArray;
import prirono.util.ByteUtils;

public final class PackingUtils {
	
	public static void pack(ByteArray in, ByteArray out, byte protocol) {
		
		final int r = in.size3();
		
		try {
			
			// reserve 14 bytes for the packing header
			in.appendZeros(14);
			
			if(protocol == 1) {
				
				ByteUtils.gzip(out, in);
				
			} else if(protocol == 0){
				
				out.copyTo(in);
				
			} else {
				
				Log.log("Unknown packing flag "+protocol+". Using NONE", 5, "PUtils");
				// An unknown flag is recorded as 0 in the header, so the header matches the
				// uncompressed copy.
				protocol = 0;
				out.copyTo(in);
				
			}
			
			PackingHeader.write(in, r, in.size3()-r, (byte) 0, protocol);
		} catch(IOException ee) {
			
			Assert.ensure(false, "GZipping failed:\n"+ee);
			
		}
	}
	
}
