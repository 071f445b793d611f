/*
 * Runnable that, only in debug mode, logs the server selector's final status and its selected
 * server; it changes no state.
 */
package prirono;

public class ServerSelectorLogTask implements Runnable
{
	final ProxyExamServerSelector selector;
	ServerSelectorLogTask(ProxyExamServerSelector serverSelector)
	{
		this.selector = serverSelector;
	}
	public void run()
	{
		if ( ProxyExaminer.isDebugMode() )
			Log.log( new StringBuilder().append( "ServerSelector has finished with status " ).append( selector.describeStatus() ).append( " and result " ).append( ProxyExamServerSelector.getSelectedServerOf( selector ) ).toString(), 
					15, "pe.SerSel" );
	}
}
