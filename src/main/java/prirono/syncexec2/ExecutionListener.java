package prirono.syncexec2;

import prirono.Waitable;

/**
 * Receives events, delayed events, timeouts and errors.
 */
public interface ExecutionListener {

    boolean handleEventWithDelay(Waitable monitor, long milliSeconds);

    void handleTimeout(long milliSeconds);

    boolean handleEvent(Waitable monitor);


    void handleError(Throwable e);

    /**
     * Wakes a thread waiting on monitor; true if one was waiting.
     */
    boolean wake(Waitable monitor);



}
