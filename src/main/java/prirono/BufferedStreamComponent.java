/*
 * Presents a DataReader as a readable stream and, when built with a buffer, lets writers append to
 * that buffer up to bufferLimit bytes. read drains the reader into the caller's buffer, and
 * readBufferLimited appends the caller's data to the buffer. Each interest change schedules a
 * SinkPumpTask that keeps driving the stream's handlers. When buffer and reader are the same
 * object, a write into an empty buffer and a close both wake a waiting reader.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TaskAcceptorBase;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class BufferedStreamComponent extends AbstractStream
{
    /** Null when constructed from a reader only. */
    private final OctoBuffer buffer;
    private final DataReader reader;
    public final ComponentMapper emptyRate= NullStreamAddress.NULL_STREAM;
    /**
     * 2<<20 is 2,097,152 bytes; the constructor that takes only a reader sets the limit to 0.
     */
    public int bufferLimit= 2<<20;
    public boolean closeWhenEmpty;

    private final TaskAcceptorBase flushTask;

    public BufferedStreamComponent(SyncTSComponent p_target, DataReader p_input, boolean p_closeWhenEmpty)
    {
	this(p_target, null, p_input);
	bufferLimit= 0;
	closeWhenEmpty= p_closeWhenEmpty;
    }

    public BufferedStreamComponent(SyncTSComponent p_target,
				   OctoBuffer p_buffer, DataReader p_reader)
    {
	super(p_target);
	buffer= p_buffer;
	reader= p_reader;
	flushTask= new SinkPumpTask(this, this);
    }

    public int read(OctoBuffer destBuf, int maxLength)
    {
	if (maxLength<=0) return 0;
	readUnsetFlag= true;
	if (reader.isEmpty()) {
	    // An empty reader reports end of stream (-1) only once closeWhenEmpty is set; otherwise 0
	    // means no data yet.
	    return closeWhenEmpty ? -1 : 0;
	}
	return destBuf.readFrom(reader, maxLength);
    }
    public int readBufferLimited(DataReader destBuf, int maxLength)
    {
	if (maxLength<=0 || buffer==null) return 0;
	writeUnsetFlag= true;
	// With a limit of 2,097,152 and 2,097,000 bytes held, at most 152 bytes are taken, whatever
	// maxLength allows.
	int space= Math.min(maxLength, bufferLimit-buffer.length());
	if (space<=0) return 0;
	if (buffer==reader && reader.isEmpty() && hasReadHandler()) {
	    onInterestChanged();
	}
	return buffer.readFrom(destBuf, space);
    }

    @Override
    protected void doClose()
    {
	if (buffer==reader) {
	    // Closing only marks the end; the reader still drains what is buffered before read returns
	    // -1.
	    closeWhenEmpty= true;
	    if (reader.isEmpty() && hasReadHandler()) {
		onInterestChanged();
	    }
	}
    }

    @Override
    protected void onInterestChanged()
    {
	flushTask.schedule();
    }

    public ComponentMapper getRoot()
    {
	return emptyRate;
    }

    public ComponentMapper getParentContext()
    {
	return emptyRate;
    }

    public Object setOption(int code, Object arg)
    {
	return null;
    }
    public int available()
    {
	return 100*1024;
    }

    static DataReader getReader(BufferedStreamComponent component)
    {
	return component.reader;
    }

    static OctoBuffer getBuffer(BufferedStreamComponent component)
    {
	return component.buffer;
    }
}
