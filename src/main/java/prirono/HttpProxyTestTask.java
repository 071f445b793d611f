package prirono;

/**
 * Logs the outcome of the HTTP proxy connection test.
 */
public class HttpProxyTestTask implements Runnable {
	
	final ProxyConnector owner;
	private final HttpProxyTest testResult;
	
	HttpProxyTestTask(ProxyConnector owner, HttpProxyTest result) {
		this.owner = owner;
		this.testResult = result;
	}
	
	/**
	 * Only logs the result; owner is left untouched.
	 */
	public void run() {
		
		Log.log("testHttpProxyConnection.httpProxy finished with status "+testResult.describeStatus()+"\n"+testResult, 15, "pe.CToPES");
		
	}
	
}
