/*
 * Hands out ping ids from a BoundedCounter. An id stays held and is returned again until releaseId
 * writes its low byte into a packet and clears it; reserveSlot reserves the packet's unsigned pong
 * value in the same counter.
 */
package prirono;

import prirono.util.MathUtil;

public final class PingSequence
{
    private   BoundedCounter counter;

    /**
     * -1 means no id is held.
     */
    private long currentId = -1;

    long allocatePingId (int priority)
    {
        if (currentId != -1) return currentId;
        
        int available = (int) counter.getFree();

        // Priority 2 needs at least 150 free and priority 1 at least 200; any other priority skips
        // both checks. E.g. with 180 free, priority 2 gets an id and priority 1 gets -1.
        if (available >= 150 || priority != 2)
        {
            if (available >= 200 || priority != 1)
            {
                currentId   = counter.getValue();
                counter.setValue(currentId + 1);

                return currentId;
            }
        }

        return -1;
    }

    int reserveSlot (Packet packet)
    {
        return counter.reserve(MathUtil.toUnsigned(packet.pong), false);
    }

    void releaseId (Packet packet)
    {
        // The counter sits one past the last id handed out, so this writes that id's low byte;
        // e.g. id 300 gives 44.
        packet.ping = (byte) ( (counter.getValue() -1) & 0x0FF);
        currentId   = -1;
    }

    long getCapacity () {return counter.getLimit();}

    long getAvailable()
    {
        // Never reports more than capacity minus one.
        return Math.min(
            counter.getFree(),
            getCapacity() - 1);
    }

    long getNextValue () {return counter.getValue();}

    void reset () {counter.reset();}

    String getDescription(){return counter.describe();}

    PingSequence(Settings settings)
    {
        counter = new
            BoundedCounter(
                4,
                0,
                256,
                false,
                false,
                " Ping:",
                settings);

    }

}
