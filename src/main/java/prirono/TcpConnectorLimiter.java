/*
 * Limits how many queued connection attempts may be running or paused at once. submit queues the
 * attempt and calls drain. Each loop step of drain chooses under the lock, then starts or pauses
 * outside it. Paused attempts count against the limit, so pausing frees no slot.
 */
package prirono;

import prirono.collections.util.CircularArrayList;

public final class TcpConnectorLimiter
{
    private int limit;
    private final CircularArrayList pending = new CircularArrayList();
    private final CircularArrayList running = new CircularArrayList();
    private final CircularArrayList paused = new CircularArrayList();
    private final Waitable lock = Waitable.create("tcpcon");



    public TcpConnectorLimiter(final int limit)
    {
        this.limit = limit;
    }



    public void submit(final ConnectingStream connect, final Runnable runner)
    {
        final PendingConnect pending = new PendingConnect(this, connect, runner);

        synchronized (lock)
        {
            this.pending.addLast(pending);
        }

        drain(pending);
    }



    private void drain(PendingConnect p)
    {
        for (;;)
        {
            PendingConnect g = null;
            PendingConnect g2 = null;

            synchronized (lock)
            {
                if (!pending.isEmpty())
                {
                    // With a limit of 2, running [a,b], no paused and pending [c], a is paused
                    // because 1 - 0 > 0. The next step finds 1 - 1 = 0 and stops, so one running
                    // attempt is paused for each waiting one.
                    if (running.size() + paused.size() < limit)
                    {
                        g = (PendingConnect)pending.removeFirst();
                        running.addLast(g);
                    }
                    else if (pending.size() - paused.size() > 0 && !running.isEmpty())
                    {
                        g2 = (PendingConnect)running.removeFirst();
                        paused.addLast(g2);
                    }
                }
            }

            if (g != null)
            {
                // p is cleared when the attempt just submitted starts here. The delay message then
                // appears only if it did not start.
                if (p == g)
                {
                    p = null;
                }
                else
                {
                    Log.log("TcpConnectorLimiter starts delayed " + PendingConnect.getConnector(g), 15, "TCPConLimt");
                }

                g.start();
            }
            else if (g2 != null)
            {
                g2.pause();
            }
            else
            {
                // Stops when no attempt can start and nothing more needs pausing.
                break;
            }
        }

        if (p != null)
        {
            Log.log("TcpConnectorLimiter delays start of " + PendingConnect.getConnector(p), 15, "TCPConLimt");
        }
    }



    static Waitable getLock(final TcpConnectorLimiter limiter)
    {
        return limiter.lock;
    }



    static CircularArrayList getRunning(final TcpConnectorLimiter limiter)
    {
        return limiter.running;
    }



    static CircularArrayList getPending(final TcpConnectorLimiter limiter)
    {
        return limiter.pending;
    }



    static CircularArrayList getPaused(final TcpConnectorLimiter limiter)
    {
        return limiter.paused;
    }



    static void drain(final TcpConnectorLimiter limiter, final PendingConnect p)
    {
        limiter.drain(p);
    }
}
