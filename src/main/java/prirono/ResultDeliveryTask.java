/*
 * Hands a finished ProxyExaminer's outcome to the owning ProxyExaminer3: the found proxy on
 * success, null otherwise.
 */
package prirono;

public class ResultDeliveryTask implements Runnable
{
	final ProxyStarterTask owner;
	private final ProxyExaminer payload;
	
	ResultDeliveryTask(ProxyStarterTask starterTask, ProxyExaminer detProxyTask)
	{
		owner = starterTask;
		payload = detProxyTask;
	}
	
	public void run()
	{
		if ( payload.isSuccess() )		
			ProxyExaminer3.finishExaminationOf( (ProxyExaminer3) ProxyStarterTask.getOwner( owner ), payload.getProxy() );			
		else
			ProxyExaminer3.finishExaminationOf( (ProxyExaminer3) ProxyStarterTask.getOwner( owner ), null );
	}
}
