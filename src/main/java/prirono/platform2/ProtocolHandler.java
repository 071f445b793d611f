package prirono.platform2;

import prirono.HeaderName;
import prirono.HttpResponseHeader;
import prirono.p.cjava.noobfs.AuthenticateException;
import prirono.syncexec2.TaskBase;

/**
 * Task base for proxy authentication handling.
 */
public abstract class ProtocolHandler
extends TaskBase
{

	/**
	 * Proxy authorization header and the matching proxy challenge header.
	 */
	public final static HeaderName
		primaryType = HeaderName.PROXY_AUTHORIZATION,
		secondaryType = HeaderName.PROXY_AUTHENTICATE;

	/**
	 * Always returns null, so no authorization value is produced.
	 */
	public final String authenticate( HttpResponseHeader str ) throws AuthenticateException
	{
		return null;
	}
}
