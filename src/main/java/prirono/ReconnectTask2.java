package prirono;

/**
 * Reschedules the owner's tick task while its timer is alive and otherwise
 * hands the callback to the clock source.
 */
public class ReconnectTask2 implements Runnable {

    final TimeGetterComponent connection;
    private final LongPair2 callback;
 
    ReconnectTask2(TimeGetterComponent connection,
                    LongPair2 callback) {
        this.connection = connection;
        this.callback = callback;
    }

    public void run() {
        // The timer is read before it is cleared, and the tick task is rescheduled only if that
        // timer was still alive.
        boolean alive = TimeGetterComponent.timerOf(this.connection).isAlive();
        TimeGetterComponent.assignTimer(this.connection, null);
        
    	if (alive) {
            TimeGetterComponent.callSchedule(this.connection,
    			Math.max(3000, TimeGetterComponent.maxConnectionsOf(connection)), 
    			TimeGetterComponent.tickTaskOf(this.connection));
            this.connection.clockSource.update();
        } else {
            this.connection.clockSource.update(this.callback);
        }
        
    }
            
  }
