/*
 * Splits datagrams arriving on one channel among listeners by a two-byte prefix read from the
 * front of each datagram. A negative prefix indexes prefixSlots directly (prefix -3 is slot 3),
 * and slot 0 holds a catch-all listener for every other prefix. run creates or watches the shared
 * channel, onResult routes each datagram, and registerPrefix and unregisterPrefix maintain the
 * slots. When the last slot empties, unregisterTask is queued. tryShutdown closes the channel only
 * once no slot is bound and the channel's delay has passed; otherwise it schedules that task
 * again.
 */
package prirono;

import prirono.util.EndOfBufferException;

public final class PrefixgramDispatcher2 
    extends QueuedComponent
    implements Binder, Runnable 
{
    private final Context owner;
    private final AbstractMessage address;
    private final boolean isChild;
    /**
     * The shared channel; with the address constructor it stays null until the first run creates
     * it.
     */
    SocksChannelBase prefixgram = null;
    /**
     * Slot i holds the listener for prefix -i, and slot 0 holds the catch-all; the array grows on
     * demand.
     */
    private SocksChannelBase[] prefixSlots = new SocksChannelBase[4];
    /**
     * Upper bound on the slot array's length: lowered when slot 0 registers a prefix, and restored
     * to 0xffff when slot 0 is cleared or refused.
     */
    private int maxPrefix = 0xffff;
    private final Waitable lock = Waitable.create(PrefixgramDispatcher2.this);
    /**
     * An unbound prefix whose low 16 bits fall below this is dropped quietly; from this value up
     * it is rejected or treated as a reset. At the start value 0xfffd, only unbound -1, -2 and -3
     * get that treatment.
     */
    private int minPrefix = 0xffff-2;

    PrefixgramDispatcher2(SocketSystem system,
                          AbstractMessage address) {
        super(system.component);
        this.owner = system.system;
        this.address = address;
        this.isChild = false;
        // The channel is created in a later run queued here, not in the constructor.
        component.invokeLater(PrefixgramDispatcher2.this);
    }

    PrefixgramDispatcher2(SocketSystem system,
                          SocksChannelBase prefixgram) {
        super(system.component);
        this.owner = system.system;
        this.address = prefixgram.getEndpoint();
        this.prefixgram = prefixgram;
        // A child wraps a channel it was given; only children accept registrations with prevPrefix
        // 4.
        this.isChild = true;
        prefixgram.setBinder(PrefixgramDispatcher2.this);
        this.addChild(prefixgram);
        prefixgram.addCloseListener(PrefixgramDispatcher2.this);
        prefixgram.setReadyHandler(PrefixgramDispatcher2.this);
    }

    public void run() 
    {
        // First run: create the channel, then take its close callback and its ready handler.
        if (prefixgram == null) {
            prefixgram = address.createWith(component.getSocketSystem(),
                                             PrefixgramDispatcher2.this);
            addChild(prefixgram);
            prefixgram.addCloseListener(PrefixgramDispatcher2.this);
            prefixgram.setReadyHandler(PrefixgramDispatcher2.this);
        } else {
            if (this.isActive()) {
                // A closed channel ends the dispatcher with the channel's status; an open one
                // starts it if idle and calls bound() again on every filled slot.
                if (prefixgram.isClosed())
                    shutdownWithStatusOf(prefixgram,
                              "prefixgram-base");
                else if (prefixgram.isOpen()) {
                    startIfIdle();
                    SocksChannelBase[] prefixes = prefixSlots;
                    for (int i1 = 0; i1 < prefixes.length; i1++) {
                        SocksChannelBase gc = prefixes[i1];
                        if (gc != null)
                            gc.bound(PrefixgramDispatcher2.this,
                                    "prefixgram", null);
                    }
                }
            }
        }
    }

    public void onResult(ReceivedDatagram message) {
        short prefix;
        try {
            // The first two bytes are consumed as the prefix; a datagram shorter than that is
            // recycled.
            prefix = message.getBuffer().readShort();
        } catch (EndOfBufferException i1) {
            if (owner.config.logBadClients)
                Log.logSelf("Dropping " + message + 
                        ": Too short for prefix "+
                        message.getBuffer().remaining(),
                             null, 15, "socksys");
            message.recycle();
            return;
        }
        SocksChannelBase[] prefixes = this.prefixSlots;
        SocksChannelBase gc;
        // Example: prefix -2 selects slot 2, while prefix 0, a positive prefix or an index past
        // the array falls to slot 0.
        int gidx = -prefix;
        if (gidx <= 0 || gidx >= prefixes.length) {
            gc = prefixes[0];
            if (gc != null) {
                // For the catch-all, the prefix is pushed back onto the data and zeroed, so that
                // listener gets the datagram whole and no prefix goes into the header below.
                message.getBuffer().prependShort(prefix);
                prefix = 0;
            }
        } else
            gc = prefixes[gidx];

        if (gc == null) {
            // No listener: with minPrefix 0xfffd, prefix -4 (0xfffc) is dropped, while -2 (0xfffe)
            // is discarded as a reset if empty and otherwise rejected.
            if ((prefix&0xffff) < this.minPrefix) {
                if (owner.config.logBadClients)
                    Log.logWithData("Discarding " + message + 
                            ": No gridgram listener; prefix = "+
                            prefix, null, 15, "socksys",
                            "Discarding/no gridlistener");
                message.recycle();
            } else if (message.getBuffer().isEmpty3()) {
                if (owner.config.logBadClients)
                    Log.logTrace("Discarding RESET " + message + 
                            ": No listener on prefix "+
                            prefix,
                             15, "socksys");
                message.recycle();
            } else {
                if (owner.config.logBadClients)
                    Log.logSelf("Rejecting " + message + 
                            ": No listener on prefix "+
                            prefix,
                             null, 15, "socksys");
            // The rejection reuses the datagram's buffer: it is emptied and only the prefix is
            // written back before decode and recycle.
            prirono.util.OctoBuffer dd = message.getBuffer();
                dd.clear();
                dd.writeShort(prefix);
                message.decode(dd);
                message.recycle();
            }
            return;
        }
        if (prefix != 0)
            message.headerBuffer.writeShort(prefix);
        message.sender = gc;
        message.cachedKey = null;
        message.bind(gc);
    }

    boolean registerPrefix(int prefix, SocksChannelBase gc,
            int prevPrefix) 
    {
        if (!this.isActive()) {
            Log.log("Attempt to register in shut-down dispatcher for "
                            + address, 5, "socksys");
            return false;
        }

        int badLoc;
        // prevPrefix 4 is allowed only on children, and its refusals are logged with 15 instead of
        // 12; prevPrefix 5 may replace a filled slot, which is logged as Re-registered.
        if (prevPrefix == 4) {
            if (!this.isChild)
                return false;
            badLoc = 15;
        } else {
            badLoc = 12;
        }
        String prepend = "";
        if (prefix < 0) {
            int gidx = -prefix;
            synchronized (lock) {
                if (gidx >= prefixSlots.length) {
                    // Grows by a quarter past the needed index, capped at maxPrefix: gidx 4 on 4
                    // slots gives ((4+1)*5)/4 = 6. If slot 0 has cut maxPrefix to 3, nsize is 3
                    // and gidx 4 is refused as used by grid.
                    int nsize = ((gidx+1)*5)/4;
                    if (nsize > maxPrefix)
                        nsize = maxPrefix;
                    if (gidx >= nsize) {
                        Log.log("Cannot register " + address
                                        + "[" + prefix
                                        + "] -- used by grid",
                                badLoc, "socksys");
                        return false;
                    }
                    SocksChannelBase[] newSlots = new SocksChannelBase[nsize];
                    for (int i1 = 0; i1 < prefixSlots.length; i1++)
                        newSlots[i1] = prefixSlots[i1];
                    prefixSlots = newSlots;
                }
                if (prefixSlots[gidx] != null) {
                    if (prevPrefix != 5) {
                        Log.log("Cannot register " + address
                                        + "[" + prefix
                                        + "] -- already bound",
                                badLoc, "socksys");
                        return false;
                    }
                    prepend = "Re-";
                }
                prefixSlots[gidx] = gc;
            }
        } else {
            if (prefixSlots[0] != null) {
                if (prevPrefix != 5) {
                    Log.log("Cannot register " + address
                                    + "[<" + prefix
                                    + "] -- already bound",
                            badLoc, "socksys");
                    return false;
                }
                prepend = "Re-";
            }
            // A catch-all for prefix p leaves room only for indexes below 0x10001 - p: p = 0xfff0
            // gives 17, so slots 17 and up must be empty, and the array is cut to 17.
            int maxGrid = 0x10001 - prefix;
            this.maxPrefix = maxGrid;
            if (prefixSlots.length > maxGrid) {
                for (int i1 = maxGrid; i1 < prefixSlots.length; i1++) {
                    if (prefixSlots[i1] != null) {
                        // On refusal the bound goes back to 0xffff, undoing the limit just set.
                        this.maxPrefix = 0xffff;
                        Log.log("Cannot register " + address +
                                "[<" + prefix +
                                "] -- [" + (-i1) + "] already bound",
                                badLoc, "socksys");
                        return false;
                    }
                }
                SocksChannelBase[] newSlots = new SocksChannelBase[maxGrid];
                for (int i1 = 0; i1 < maxGrid; i1++)
                    newSlots[i1] = prefixSlots[i1];
                prefixSlots = newSlots;
            }
            prefixSlots[0] = gc;
        }
        if (PrefixgramDispatcher2.this.owner.config.logEnabled)
            Log.log(prepend + 
                            "Registered prefix " + prefix +
                            " on " + address,
                    15, "socksys");
        // The listener is told of its binding only after its slot is filled.
        gc.bound(PrefixgramDispatcher2.this,
                "prefixgram", null);
        return true;
    }

    void unregisterPrefix(int prefix, SocksChannelBase gc) 
    {
        if (owner.config.logEnabled)
            Log.log("Unregistering prefix " + prefix +
                            " on " + address,
                    15, "socksys");
        // A nonnegative prefix means slot 0; Integer.MIN_VALUE negates to a negative index and is
        // caught by the bounds check.
        int gidx = prefix<0 ? -prefix : 0;
        synchronized (lock) {
            if (gidx < 0 || gidx >= prefixSlots.length)
                return;
            if (prefixSlots[gidx] == gc) {
                // Clearing slot 0 sets minPrefix to 0x10001 - maxPrefix, which after a slot-0
                // registration is that prefix (maxPrefix 17 gives 0xfff0). Clearing a numbered
                // slot can lower minPrefix to its prefix, so later datagrams for that prefix are
                // rejected rather than dropped.
                if (gidx == 0)
                    this.minPrefix = 0x10001 - this.maxPrefix;
                else if (this.minPrefix > (prefix&0xffff))
                    this.minPrefix = (prefix&0xffff);
                prefixSlots[gidx] = null;
                if (gidx == 0)
                    this.maxPrefix = 0xffff;
            } else {
                if (owner.config.logEnabled)
                    Log.log(gc + 
                                    " wants to unregister, but we have " +
                                    prefixSlots[gidx],
                            138, "socksys");
                return;
            }
            // Any slot still filled keeps the dispatcher running; unregisterTask is queued only
            // once every slot is empty.
            for (int i1 = 0; i1 < prefixSlots.length; i1++) {
                if (prefixSlots[i1] != null) 
                    return;
            }
        }
        component.invokeLater(PrefixgramDispatcher2.this.unregisterTask);

    }

    public final Runnable unregisterTask = new LingerTimeout(PrefixgramDispatcher2.this);


    private boolean tryShutdown(boolean quick) 
    {
        // Locks are taken in this order: the owner's datagramLock first, then lock.
        synchronized (this.owner.datagramLock) {
            synchronized (lock) {
                // A quick attempt gives up while any slot is bound.
                if (quick) {
                    for (int i1 = 0; i1 < prefixSlots.length; i1++)
                        if (prefixSlots[i1] != null) 
                            return false;
                }
            }
            if (quick) {
                // While the channel reports time left, the attempt is repeated after that delay
                // through unregisterTask.
                int stayTime = prefixgram.getDelay(component.nowMillis());
                if (stayTime > 0) {
                    if (owner.config.logEnabled)
                        Log.log("Prefixgrams on " + address +
                                        " may shut down in " +
                                        prirono.util.TimeFormat.formatCompact(stayTime),
                                15, "socksys");
                    component.schedule(stayTime, unregisterTask);
                    return false;
                }
            }

            // The owner's entry is removed only if it still maps to this dispatcher, so a newer
            // dispatcher for the same address keeps its entry.
            if (owner.streamsByKey.get(address) == PrefixgramDispatcher2.this)
                owner.streamsByKey.remove(address);
            setStatusCode(10007);
            if (prefixgram != null)
                prefixgram.close();
            return true;
        }
    }

    @Override
    protected Object onShutdown(int abnormality, Object cause)
    {
        // Any pending retry is cancelled, and the channel is closed without the quick checks.
        component.cancel(unregisterTask);
        tryShutdown(false);
        Log.log("Prefixgrams on " + address +
                        " shuts down with " + cause,
                15, "socksys");
        Object af = super.onShutdown(abnormality,cause);
        notifyFinished(abnormality,af);
        prirono.syncexec2.ShutdownSignal shutdownSignal = prirono.syncexec2.ShutdownSignals.create(this, "prefixgram");
        // Each listener still bound is aborted with one shared shutdown signal.
        for (int i1 = 0; i1 < prefixSlots.length; i1++) {
            SocksChannelBase gc = prefixSlots[i1];
            if (gc != null)
                gc.abort(shutdownSignal);
        }
        return af;

    }

    static boolean tryShutdownFor(PrefixgramDispatcher2 dispatcher, boolean quick) {
        return dispatcher.tryShutdown(quick);
    }
}
