package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Stream over an HTTP body, limited by the content length when that is known.
 */
public final class HttpBodyStream extends prirono.syncexec2.StreamOperation implements ByteStream {

	private ByteStream source;
	/**
	 * A negative value means the length is unknown and the body ends when the source ends.
	 */
	private long contentLength;
	private long bytesRead;

	/**
	 * 
	 * @param c Owning component.
	 * @param source Stream the body is read from.
	 * @param contentLen negative if the content length is unknown.
	 */
	public HttpBodyStream(SyncTSComponent c, ByteStream source, long contentLen) {
		super(c);
		this.source = source;
		this.contentLength = contentLen;
		attach(source);
		addCloseHandler(new QueueFlusher(this));
	}

	/**
	 * Reads up to limit bytes into the OctoBuffer. If 0 bytes are read and the
	 * stream has not closed the client should return after setting a
	 * read handler.
	 * This implementation limits limit by remaining content length.
	 */
	public int readBufferLimited(prirono.util.OctoBuffer buff, int limit) {
        if (isClosed())
            return -1;
        int bytes;
        if (contentLength < 0) {
            bytes = limit;
        } else {
            // Bounded by the bytes still expected; for example, with a length of 1000, 900 read
            // and a limit of 500, at most 100 bytes are requested.
            bytes = (int) Math.min(contentLength - bytesRead, limit);
        }
        // Once the known length is consumed, the stream finishes normally instead of reaching into
        // the source; a request for 0 bytes only returns 0.
        if (bytes <= 0) {
            if (this.bytesRead == this.contentLength) {
                finish(40001);
                unbindListener(this.source, this.sourceReadHandler);
            }
            return 0;
        }

        int read = this.source.readBufferLimited(buff, bytes);
        // A source that ends before the declared length finishes with 40103; without a length, the
        // end of the source is the normal end and finishes with 40001.
        if (read < 0) {
            if (contentLength >= 0) {
                finish(40103);
            } else {
                finish(40001);
                unbindListener(this.source, this.sourceReadHandler);
            }
            return 0;
        }

        this.bytesRead += read;

        // Reaching the exact length closes normally and stops listening to the source; this never
        // matches when the length is unknown, because bytesRead is never negative.
        if (this.bytesRead == this.contentLength) {
            finish(40001);
            unbindListener(this.source, this.sourceReadHandler);
        }
        return read;
    }

	public int readBuffer(prirono.util.OctoBuffer buff) {
		return readBufferLimited(buff, 100000);
	}

	private boolean readPaused = false;

	private final Cancellable sourceReadHandler =
		new FlushTask(this);

	private Cancellable readHandler = null;

	
	public void setReadHandler(Cancellable readHandler) {
        if (isClosed())
            return;
        if (this.readHandler != null && this.readHandler !=
            readHandler) {
            Log.log(this.readHandler + " already interested in " +
                    "reading " + this + ". Discards in " +
                    "favor of " + readHandler,
                    5, "httpstream");
        }
        this.readHandler = readHandler;

        // Only the unknown-length case uses the pause flag; it is cleared when a reader shows
        // interest again.
        if (this.contentLength < 0) {
            this.readPaused = false;
        }
        bindListener(this.source, this.sourceReadHandler);
    }

	public void unsetReadHandler(Cancellable handler) {
		// A request to unset a handler other than the current one is only logged, and the current
		// handler stays.
		if (handler != null && this.readHandler != handler &&
			this.readHandler != null) {
            _unsetReadHandler2(handler);
            return;
        }
        _unsetReadHandlerReally();
    }

    private void _unsetReadHandlerReally() {
        this.readHandler = null;

        // With an unknown length the stream pauses rather than unbinding from the source.
        if (this.contentLength < 0) {
            this.readPaused = true;
        } else if (this.source.hasReadHandler()) {
            unbindListener(this.source, this.sourceReadHandler);
        }
    }
	private void _unsetReadHandler2(Cancellable hander) {
		Log.log("Attempt to unset read handler "
					   + hander + ", but current handler is "
					   + this.readHandler,
					   5, "httpstream");
	}

	public int read(prirono.util.OctoBuffer buff, int limit) {
		return readBufferLimited(buff, limit);
	}

	public void addListener(Cancellable handler) {
		setReadHandler(handler);
	}

	public void removeListener(Cancellable handler) {
		unsetReadHandler(handler);
	}

	public void addReadListener(Cancellable handler) {
		setReadHandler(handler);
	}

	public void removeReadListener(Cancellable handler) {
		unsetReadHandler(handler);
	}

	public void unsetReadable(Cancellable handler) {
		unsetReadHandler(handler);
	}

	static void setReadHandler(HttpBodyStream stream, Cancellable handler) {
		stream.readHandler = handler;
	}

	static Cancellable getReadHandler(HttpBodyStream stream) {
		return stream.readHandler;
	}

	public boolean hasReadHandler() {
		if (this.readHandler != null) {
			return true;
        }
        return false;
    }

}
