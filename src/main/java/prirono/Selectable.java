/*
 * Contract for a selectable object: listener and sender hooks, key registration, timeout and timer
 * callbacks, state queries, attachments, two close methods and finish.
 */
package prirono;

public interface Selectable
{
    public void setListener(BaseItem listener);

    public void onTimer(int keyId);

    public void reset();

    public void setTimeout(long timeout);

    public void close2();

    public boolean register(DataPacket keyId);

    public DataPacket getKey();

    public boolean isOpen();

    public boolean isConnected();

    public int getState();
    
    public void close();

    public boolean isBlocking();

    public int getInterestOps();

    public Object attach(int key, Object value);

    public void finish();

    public void setSender(PacketListener listener);
}
