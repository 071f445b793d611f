/*
 * A Location taken from the response's Location header, whose deadline is the computed expiry
 * capped at 7200000 ms (two hours) past the component's current time.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;

public final class DeadlineHandler extends Location {
	final long deadline;

	DeadlineHandler(SyncTSComponent component, HttpResponseHeader rs)
			throws ContextException {
		super(rs.getHeader(HeaderName.LOCATION));
		deadline = Math.min(component.getTime() + 7200000L, HttpUtil.computeExpiry(component, rs));
	}
}
