package prirono;

/**
 * Channel that holds data written back to it until that data is read and
 * otherwise delegates to the wrapped channel.
 *
 */
public final class BufferedSocket
    extends ForwardingChannel implements Runnable {

	/**
	 * Data pushed back through write is held here and served before anything from the delegate;
	 * null means nothing is held.
	 */
	private prirono.util.DataReader buffer;
	/**
	 * True when this object owns the held buffer and may append into it; false while it still
	 * shares a caller's buffer.
	 */
	private boolean bufferDirty;

	private Cancellable readHandler;
    
    /**
	 * Create a new BufferedSocket that delegates to car and holds the data
	 * that was written to it but not yet read.
	 * @param car Channel to delegate to.
	 */
	public BufferedSocket(ConnectionContext2 car) {
		super(car);
	}

	/**
	 * Equivalent to
	 *  <code> write(buff, true, buff); </code>
	 * @param buff Buffer to write.
	 */
	public void write(prirono.util.OctoBuffer buff) {
        write(buff, true, buff);
    }

	/**
	 * Buffers the content of src ahead of any data already held.
	 * @param src Data to buffer.
	 * @param retained If true the given buffer may be kept instead of copied.
	 * @param inBuffer The same buffer as src if it may be modified.
	 * @return true if the given buffer is kept as the buffer, false if its
	 * content was copied.
	 */
	public boolean write(prirono.util.DataReader src, boolean retained,
						  prirono.util.OctoBuffer inBuffer) {
		if (src.isEmpty()
			|| isClosed()) {
			return false;
        }

        // New data always goes ahead of the held data, so the bytes written last are read first.
        if (this.buffer != null) {
			// The held buffer is owned, so the new data is placed into it without replacing it.
			if (this.bufferDirty) {
				((prirono.util.OctoBuffer) this.buffer).readTo(src, src.remaining());
				return false;
			} else if (inBuffer != null && retained) {
				if (src != inBuffer) {
                    Assert.check(false, "prirono.socket3.util.RBufferedSocket.java(RBufferedSocket.java:57)");
                }
                inBuffer.readTo(this.buffer);
                this.buffer = inBuffer;
				this.bufferDirty = true;
				return true;
			}
            prirono.util.OctoBuffer newBuffer =
                new prirono.util.OctoBuffer(src.remaining() +
                               this.buffer.remaining());
            newBuffer.readTo(src);
            newBuffer.readTo(this.buffer);
			this.buffer = newBuffer;
			this.bufferDirty = true;
			return false;
		}
        // When data appears while a reader is waiting on the delegate, the reader is moved off the
        // delegate and run() is posted to deliver the held bytes.
        if (readHandler != null) {
            this.delegate.unsetReadHandler(this.readHandler);
            getComponent().post(this);
        }
        if (retained) {
            // The buffer was empty and we can take over the buffer.
            this.buffer = src;
            // A retained buffer is treated as owned only when the caller also passed it as
            // modifiable.
            this.bufferDirty = (inBuffer == src);
            return true;
        }
        // Retained is false.
        prirono.util.OctoBuffer newBuffer = new prirono.util.OctoBuffer(src.remaining());
        newBuffer.readTo(src);
        this.buffer = newBuffer;
        this.bufferDirty = true;
        return false;
    }

	@Override
	public int read(prirono.util.OctoBuffer dest, int limit) {
		if (this.buffer == null) {
			return this.delegate.read(dest, limit);
        }

        // Reads are served only from the held buffer until it is empty; they never mix held bytes
        // with delegate bytes in one call.
        int ret = dest.peekTo(this.buffer, limit);
		if (this.buffer.isEmpty()) {
			this.buffer = null;
		}
        return ret;
    }

	@Override
	public void setReadHandler(Cancellable readHandler) {
        if (isClosed())
            return;
        if (readHandler == this.readHandler) {
			return;
		}
        if (this.readHandler != null) {
			Assert.verify(false, "prirono.socket3.util.RBufferedSocket.java(RBufferedSocket.java:105)");
		}
        this.readHandler = readHandler;
		// With data held, the handler is run through a post instead of being bound to the
		// delegate.
		if (this.buffer == null) {
			this.delegate.setReadHandler(this.readHandler);
		} else {
			getComponent().post(this);
        }
    }

	public void run() {
        // The handler is called repeatedly until it drains the held data, then it is handed back
        // to the delegate.
        while (isOpen() &&
               (this.readHandler != null)) {
            if (this.buffer == null) {
                this.delegate.setReadHandler(this.readHandler);
                return;
            }
            this.readHandler.cancel();
        }
	}

	@Override
	public void unsetReadHandler(Cancellable readHandler) {
		if (this.readHandler == null) {
			return;
		}
        if (readHandler != null && readHandler != this.readHandler) {
            Assert.check(false, "prirono.socket3.util.RBufferedSocket.java(RBufferedSocket.java:129)");
        }
        this.readHandler = null;
		this.delegate.unsetReadHandler(null);
	}

	@Override
	public boolean hasReadHandler() {
		if ((this.readHandler != null) && isOpen()) {
            return true;
        }
        return false;
    }

	@Override
	public Object control(int optionId, Object arg) {
        switch (optionId) {
            case 16:
                {
                    // Option 16 adds the held byte count to the first element of the int array
                    // before the delegate adds its own part.
                    if (this.buffer != null) {
                        // Not synchronized..
                        ((int[]) arg)[0] += this.buffer.remaining();
                    }
                    break;
                }
            default:
                break;
        }
        return this.delegate.control(optionId, arg);
    }

	@Override
	public String toString() {
		return this.delegate + " (RBuffered)";
	}
}
