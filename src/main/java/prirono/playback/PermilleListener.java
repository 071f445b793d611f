/*
 * Status listener that marks the stream core as buffering for every permille other than 1000, then
 * stores the permille.
 */
package prirono.playback;

import prirono.StatusListener;

public class PermilleListener implements StatusListener {
	final StreamCore owner;
	
	PermilleListener(final StreamCore owner) {
		this.owner = owner;
	}

	public void onPermille(final int permille) {
		if (permille == 1000) {
			StreamCore.setBuffering(owner, false);
		} else {
			StreamCore.setBuffering(owner, true);
		}
		StreamCore.setPermille(owner, permille);
	}
}
