/*
 * Holds an operation's integer status and optional payload and answers status questions from them:
 * StatusCodes classifies shutdown and running codes, and a set payload replaces the code's name in
 * describeStatus.
 */
package prirono.syncexec2;

public abstract class AbstractStatusOperation extends AbstractShutdownHandler implements ShutdownComponent {


	/**
	 * Starts at 10000; subclasses write it directly, and TimedOperation replaces it in its
	 * constructor.
	 */
	protected int status = 10000;
	protected Object payload;

	public final int getStatusCode(){
		return status ;
	}

	public final Object getPayload(){
		return payload ;
	}

	public String describeStatus(){
		if (payload != null) {
			return payload.toString();
		}else {
			return StatusCodes.nameOf(status);
		}
	}

	public final boolean isShutdown() {
		if (StatusCodes.isShutdown(status)) {
			return true;
		}else {
			return false;
		}
	}

	public final boolean isPendingClose() {
		if (status == 40001) {
			return true;
		}else {
			return false;
		}
	}

	public final boolean isRunning(){

		return  StatusCodes.isRunning(status);

	}
}
