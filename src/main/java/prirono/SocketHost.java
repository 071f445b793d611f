package prirono;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;
import prirono.syncexec2.ShutdownTarget;

/**
 * Loads the HTTP response of a StreamComponent and reads its body.
 */
final public class SocketHost extends HttpLoaderBase {
	
	@Override
	protected void doStart() {
		source.args = params;
		source.state = httpVersion;
		source.callback = new ResponseCallback(this);
		source.start();
	}
	
	private void processResponse() {
		response = source.getResponseHeader();
		long size = source.getLength();
		// This first check uses the caller's maxSize, before the preview and before the cap.
		if (size > maxSize) {
			Log.log("Discarding overlong response for " + this + " (" + size + " bytes)",
				12, "socksys");
			complete(40133);
			return;
		}
		// An empty body finishes at once with status 40001.
		if (size == 0) {
			response.setBodyStream(DataReader.empty);
			complete(40001);
			return;
		}
		// give the callback one chance to process the response body
		if (request != null) {
			// The callback may clear previewActive, for example through extractStream(). The
			// result is 40018 when it declines while still active, and 40036 when it took the
			// stream.
			previewActive = true;
			if (!request.preview(response)) {
				complete(previewActive ? 40018 : 40036);
				return;
			}
			// Returning true after the stream was extracted is treated as an error, 40025.
			if (!previewActive) {
				Log.log("Preview callback " + request + " returned true after extractStream()",
					5, "socksys");
				complete(40025);
				return;
			}
			previewActive = false;
		}
		// at this point, we know that the callback did not extract the stream. We impose an upper
		// limit of 512 MiB.
		if (maxSize > 536870912) {
			maxSize = 536870912;
		}
		if (size > maxSize) {
			Log.log("Discarding superlong response for " + this
					+ " after the preview callback failed to extract the OctoURLStream",
				12, "socksys");
			complete(40133);
			return;
		}
		BodyReader body;
		if (size >= 0) {
			// known size: read exactly that many bytes
			int intSize = (int) size;
			body = new BodyReader(this, new OctoBuffer(intSize), intSize, intSize,
				40001);
		} else {
			// unknown size: bound by maxSize
			int intSize = (int) maxSize | 1;
			// A body of unknown length finishes with 40103 instead of 40001.
			body = new BodyReader(this, new OctoBuffer(), intSize, intSize, 40103);
		}
		addChild(body);
		body.start();
	}
	
	@Override
	public String getUrlText() {
		return source.getUrlText();
	}
	
	@Override
	public String toString() {
		return source.describe("");
	}
	
	public SocketHost(StreamComponent outer) {
		super(outer.getComponent(), outer.streamType);
		source = outer;
		addChild(outer);
	}
	
	static StreamComponent sourceOf(SocketHost loader) {
		return loader.source;
	}
	
	static HttpResponseHeader responseOf(SocketHost loader) {
		return loader.response;
	}
	
	static boolean checkCode(SocketHost loader, int expected) {
		return loader.complete(expected);
	}
	
	static boolean acceptOutcome(SocketHost loader, ShutdownTarget childStatus, String what) {
		return loader.shutdownWithStatusOf(childStatus, what);
	}
	
	static void processResponseOf(SocketHost loader) {
		loader.processResponse();
	}
	
	private final StreamComponent source;
	private boolean previewActive;
	
	@Override
	public boolean isReady() {
		return true;
	}
}
