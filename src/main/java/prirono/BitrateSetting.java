/*
 * Carries a window parameter set plus a block-mode switch, and writes them out as bitrate and
 * block properties. Equality and hashing look only at the parameters, so two settings that differ
 * only in blockMode compare equal.
 */
package prirono;

import prirono.collections.util.PropertyMap;

public final class BitrateSetting extends Setting {
	WindowSettings params;
	boolean blockMode;

	@Override
	public void writeProperties(PropertyMap ht) {
		// Level is scaled by 8000, so level 16 writes maxbitrate 128000.
		ht.put("maxbitrate", Integer.toString(params.level * 8000));
		// Exactly one of blocksize (taken from offset) or blocktime (taken from size) is written,
		// never both.
		if (blockMode)
			ht.put("blocksize", Integer.toString(params.offset));
		else
			ht.put("blocktime", Integer.toString(params.size));
	}

	@Override
	public Measurable getParams(Lifecycle flush) {
		return params;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BitrateSetting))
			return false;
		BitrateSetting msg = (BitrateSetting) obj;
		return params.equals(msg.params);
	}
	
	@Override
	public int hashCode() {
		return params.hashCode()+42;
	}
	
	BitrateSetting(int rate, int blockSize, int bufsize, boolean blockMode) {
		this(new WindowSettings(rate, blockSize, bufsize), blockMode);
	}

	BitrateSetting(WindowSettings ps, boolean blockMode) {
		this.params = ps;
		this.blockMode = blockMode;
	}
}
