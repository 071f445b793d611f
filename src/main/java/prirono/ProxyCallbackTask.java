package prirono;

/**
 * Reports the value of a finished operation for its owner.
 */
public class ProxyCallbackTask implements Runnable {

	final ProxyQuery owner;
	private final prirono.syncexec2.AsyncResult result;
 
    ProxyCallbackTask(ProxyQuery owner,
                    prirono.syncexec2.AsyncResult result) {
        this.owner = owner;
        this.result = result;
    }

    public void run() {

        // The value is read from the result when the task runs, not when it is created.
        Log.log("Proxy route for " + ProxyQuery.targetOf(this.owner) + ": " + result.getValue(), 15, "pxy.ctl");
    }
            
}
