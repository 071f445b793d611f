/*
 * Runnable that stops the output side of the Http11Stream behind the owner task's write channel.
 */
package prirono;

public class FlushTask7 implements Runnable
{
    final ScheduledStartTask owner;

    FlushTask7(ScheduledStartTask owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        Http11Stream.stopOutputOf(HttpWriteChannel.streamOf(ScheduledStartTask.getChannel(this.owner)));
    }
}
