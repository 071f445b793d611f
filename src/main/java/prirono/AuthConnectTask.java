/*
 * Performs an authenticated connect in two stages and passes the outcome to a
 * DigestAuthConnection. doStart makes this task the authenticator's completion runnable, adopts
 * the authenticator as a child and attaches the callback as a waiting child. When run fires, it
 * takes the authenticator's ConnectionContext2, builds a root-path HTTP request for the owner's
 * address and starts an AuthRequestHandler together with a ReconnectTask. onStop gives the
 * callback the context on success, or flushes it and gives NO_CONTEXT otherwise.
 */
package prirono;

public final class AuthConnectTask extends prirono.syncexec2.TimedOperation implements Runnable
{
	final ConnectingStream authenticator;
	final ConnectOptions connector;
	final HttpRequestHeader request; 
	final prirono.util.OctoBuffer stream; 
	final DigestAuthConnection callback;
	final HttpAddress owner;
	AuthRequestHandler httpConn;

	/**
	 * What the callback gets when no context could be made.
	 */
	private static final ConnectionContext2 NO_CONTEXT = null;

	ConnectionContext2 credentials;

	AuthConnectTask(final HttpAddress owner, 
	                final SocketSystem system, 
	                final ConnectingStream authenticator,
			final ConnectOptions config, final prirono.util.OctoBuffer data,
			final HttpRequestHeader req, final DigestAuthConnection cont)
	{
		super(system.component);
		this.owner = owner; 
		this.authenticator = authenticator;
		this.connector = config;
		this.stream = data;
		this.request = req;
		this.callback = cont;
	}

	@Override
	protected void doStart()
	{
		this.authenticator.whenDone(this);
		this.addChild(this.authenticator);
		this.attachWaitingChild(this.callback);
	}













	public void run()
	{
		this.credentials = authenticator.getStream();


		// A null context means the authenticator produced nothing, so this task ends with the
		// authenticator's status and builds no request.
		if (this.credentials == null)
		{


			this.shutdownWithStatusOf(authenticator, "authconnect");
			return; 
		}
		HttpRequestHeader httpReq = new HttpRequestHeader();
		if(!owner.hasHostName())
		{
			String host = this.owner.endpoint;
			httpReq.setFile("http://"+host+"/");
			httpReq.setHost(this.owner.hostName != null ? this.owner.hostName : host);
		} else
		{
			httpReq.setFile("http://"+this.owner.hostName+"/");
			httpReq.setHost(this.owner.hostName);
		}
		httpConn = new AuthRequestHandler(this.credentials, httpReq, this.connector);
		ReconnectTask task = new ReconnectTask(this);
	    this.startOperationWith(httpConn, task);
	}

	@Override
	protected void onStop()
	{
		if (this.isSuccess())
		{




			this.callback.setHandler(this.credentials);
		} else
		{
			if (credentials != null)
			{
				credentials.flush();
			}
			this.callback.setHandler(NO_CONTEXT);
		}
	}
}
