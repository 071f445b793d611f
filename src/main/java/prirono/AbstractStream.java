package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Base class for streams implementing Connection.
 */
public abstract class AbstractStream extends SocketInterests implements Connection
{
    public AbstractStream(SyncTSComponent component) {super(component);}

    public final void closeOutput() 
    {
        // Output is closed only while running, but shutDown always follows, so repeated calls are
        // harmless.
        if (isRunning())
        {
            doClose();
        }
        shutDown(closeResult);
    }

    protected abstract void doClose();


    public final int writeBuffer(DataReader data)
    {
        return write(data, Integer.MAX_VALUE);
    }

    public int writeBytes(byte[] buffer, int start, int length)
    {
        // The given length is also the write limit, so at most that slice is written.
        return write((DataReader) new OctoBuffer(buffer, start, length), length);
    }

    public final int readInto(OctoBuffer sink)
    {
        return read(sink, 100000);
    }
    
    public boolean moveTo(SyncTSComponent component, OctoBuffer buffer, PacketHandler handler)
    {
        Log.log((Object) ("Attempt to move " + this + " to " + component), 5, "socksys");
        // Base streams cannot move; the attempt fails the stream with 40025 and returns false,
        // matching canMove.
        fail(40025);
        return false;
    }

    public boolean canMove() {return false;}

}
