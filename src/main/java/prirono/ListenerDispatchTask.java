package prirono;

public class ListenerDispatchTask implements Runnable
{
	private final ResultListener listener;
	private final ErrorSink event;
	ListenerDispatchTask(ResultListener resultListener, ErrorSink errorSink) 
	{
		this.listener = resultListener;
		this.event = errorSink;
	}
	public void run()
	{
		// Passes the event to the listener's onResult when run.
		listener.onResult( event );
	}
}
