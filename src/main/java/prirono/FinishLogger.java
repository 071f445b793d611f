/*
 * A Runnable that, when run, debug-logs a PureTcpProbe's target, transport and final status code
 * through PureTcpProbe's static helpers.
 */
package prirono;

public class FinishLogger implements Runnable {
	
	FinishLogger(PureTcpProbe outer) {
		finishedComponent = outer;
	}
	
	public void run() {
		PureTcpProbe.debugLogOf(finishedComponent,
				PureTcpProbe.getTarget(finishedComponent) + " (" + PureTcpProbe.getTransport(finishedComponent)
						+ ") finished with status " + finishedComponent.getStatusCode());
	}
	
	final PureTcpProbe finishedComponent;
}
