/*
 * Runs one directory lookup for a set of cached elements: the constructor builds a single
 * text/plain POST to /v1 with one line per element key, optionally prefixed by the cached XML's
 * XMLHASH. The request is sent only if at least one element is due. A response reaches
 * processResponse through handleResponse, and it updates every queried element's timing, including
 * the ones left unanswered. run is registered as the request's completion and, unless a response
 * was already processed, fails the whole query. fail notifies every element in the client's
 * cdCache with the error code.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.collections.util.IMapIterator;
import prirono.util.AttributeParser;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.OctoBuffer;
import prirono.util.StringUtils;
import prirono.util.xml.XmlNode;

public final class DirectoryQuery implements Runnable {
	
	private final DirServerQuery client;
	private final long startTime;
	/**
	 * Keyed by element name. processResponse removes each answered key, so what remains afterwards
	 * are the elements the server did not mention.
	 */
	private final HashMap queriesByKey;
	/**
	 * Filled only for elements whose cached XML carries XMLHASH, since those are the ones the
	 * server may leave out of its answer.
	 */
	private final HashMap xmlNodesByQuery;
	private final SocketSystem networkSettings;
	
	private prirono.syncexec2.HttpOperation request;
	private boolean finished = false;
	
	DirectoryQuery(DirServerQuery client, Object[] queries) {
		
		this.client = client;
		
		networkSettings = this.client.component.getTimerService();
		
		this.queriesByKey = new HashMap(queries.length*2);
		for(int i = 0; i<queries.length; i++) {
			final CachedElement cd = (CachedElement) queries[i];
			queriesByKey.put(cd.name, cd);
		}
		this.xmlNodesByQuery = new HashMap(queries.length);
		
		this.startTime = this.client.component.getTime();
		
		if(this.client.result == null) {
			Log.log("Aborting dirquery: No server addresses known", 15, "dirclient");
			fail(40017);
			return;
		}
		
		final HttpRequestHeader msg = new HttpRequestHeader();
		msg.setMethod("POST");
		boolean requestSend = false;
		
		final OctoBuffer b = new OctoBuffer();
		
		// Each element adds one line. An element with hash abc and key foo adds "abc foo\r\n", and
		// one without a hash adds "foo\r\n".
		for(final IMapIterator i=queriesByKey.mapIterator(); i.hasNext();) {
			
			final CachedElement cd = (CachedElement) i.nextValue();
			
			// check if the TTL has passed
			requestSend |= cd.isDue(startTime);
			
			final XmlNode cache = cd.getXml();
			if(cache != null) {
				final String xmlhash = cache.resolveEntityOrDefault("XMLHASH", null);
				if(xmlhash != null) {
					xmlNodesByQuery.put(cd, cache);
					b.writeString(xmlhash);
					b.writeByte(' ');
				}
			}
			
			b.writeString(cd.getKey());
			b.writeByte('\r');
			b.writeByte('\n');
			
		}
		
		msg.setBody(b);
		msg.setContentType("text/plain");
		msg.setFile("/v1");
		
		// No element is due: the client is marked busy as after a successful response, and request
		// stays null.
		if(!requestSend) {
			// nothing to query now
			this.client.setBusy(true);
			return;
		}
		
		this.request = new DirServerQuery2(this, networkSettings, "dirclient", this.client.result, msg);
		
		this.request.start();
		this.request.setCompletion(this);
		
	}
	
	public void run() {
		
		if(finished) return;
		
		// fail also resets lastQueryTime, so it is zero on every path through run.
		client.lastQueryTime = 0;
		
		// fail publishes errors to listeners
		if(request.isStarted()) {
			fail(40029);
		} else {
			fail(request.getStatusCode());
		}
		
	}
	
	private void fail(int errorCode) {
		
		Log.log("Dirquery started at " + startTime + " failed: " + prirono.syncexec2.ErrorCodes.describe(errorCode), 20, "dirclient");
		
		for(final IIterator d=client.cdCache.iterator(); d.hasNext();) {
			((CachedElement) d.next()).notifyListeners(errorCode);
		}
		
		client.setBusy(false);
		client.lastQueryTime = 0;
		
	}
	
	private void processResponse(XmlNode response) {
		
		if(finished) return;
		finished = true;
		
		final long now = client.component.getTime();
		
		// parseTime yields an absolute time in milliseconds, or 0 when the attribute is missing or
		// unparsable.
		long ttl = parseTime(response, "ttl", now, "<octodir>");
		
		final long softttl = parseTime(response, "softttl", now, "<octodir>");
		// Without a top-level ttl, the default expiry is 7200000 ms, which is two hours, after
		// now. softttl falls back to that ttl when it is also missing.
		if(ttl == 0) ttl = now + 7200000L;
		final TimedNode defaultDelay = new TimedNode(null, (softttl == 0) ? ttl : softttl, ttl);
		
		for(final IIterator i=response.getChildList().iterator(); i.hasNext();) {
			
			XmlNode e = (XmlNode) i.next();
			
			String key = e.resolveEntityOrDefault("key", null);
			TimedNode delay;
			
			if(key != null) {
				delay = parseEntry(e, key, defaultDelay);
			} else {
				// A keyless entry is accepted only when named disappeared, and it takes its key
				// from its was attribute and the default timing.
				if(e.getName3() == "disappeared") {
					key = StringUtils.toKey(e.resolveEntityOrDefault("was", null));
					delay = defaultDelay;
				} else {
					Log.log(e, "Keyless dirserver response", 12, "dirclient");
					continue;
				}
			}
			
			// Removing the key means a second answer for the same key finds nothing and is logged
			// as unexpected, not applied twice.
			final CachedElement cd = (CachedElement) queriesByKey.remove(key);
			if(cd == null) {
				// Apparently we got an answer for a key that was not asked for
				Log.log(e, "Unexpected dirserver response", 12, "dirclient");
				continue;
			}
			cd.update(delay);
			
		}
		
		// These are the keys the server did not answer. With a cached XML, the element is updated
		// from that XML's own ttl and softttl. Otherwise it gets the response defaults.
		for(final IMapIterator i=queriesByKey.mapIterator(); i.hasNext();) {
			
			final CachedElement cd = (CachedElement) i.nextValue();
			
			final XmlNode cache = (XmlNode) xmlNodesByQuery.get(cd);
			cd.update(cache == null ? defaultDelay : parseEntry(cache, (String) i.currentKey(), defaultDelay));
		}
		
		client.setBusy(true);
		
	}
	
	private TimedNode parseEntry(XmlNode e, String key, TimedNode fallback) {
		
		final long now = client.component.getTime();
		long ttl = parseTime(e, "ttl", now, key);
		long softttl = parseTime(e, "softttl", now, key);
		
		// For example, if an entry has only softttl, it gets the fallback ttl and keeps its own
		// softttl. If it has only ttl, softttl is set to that ttl.
		if(ttl==0) {
			ttl = fallback.maxTime;
			if(softttl==0) softttl = fallback.minTime;
		} else {
			if(softttl==0) softttl = ttl;
		}
		
		return new TimedNode(e, softttl, ttl);
	}
	
	/**
	 * The attribute is parsed by AttributeParser.parseScaled with scale 1000 and added to now. A
	 * parse error is logged with the key and treated like a missing attribute.
	 */
	private static long parseTime(XmlNode response, String name, long now, String key) {
		
		if(!response.isKnownEntity(name)) return 0;
		
		try {
			
			return now + AttributeParser.parseScaled(1000, response, name);
			
		} catch(ContextException e) {
			
			Log.log(e.getMessage()+" (key="+key+")", null, 138, "dirclient");
			return 0;
			
		}
	}
	
	void cancel(){
		if(request != null) request.abort();
	}
	
	public String toString(){
		
		final CharArrayBuilder cab = new CharArrayBuilder();
		
		cab.appendText("ExternalQuery");
		
		for(final IIterator i = queriesByKey.iterator(); i.hasNext();){
			cab.appendChar2('/');
			cab.appendRaw(i.next());
		}
		
		return cab.toString();
	}
	
	/**
	 * Static accessors for classes that hold a query.
	 */
	static DirServerQuery getClient(DirectoryQuery query) {
		return query.client;
	}
	
	static void handleResponse(DirectoryQuery query, XmlNode response) {
		query.processResponse(response);
	}
	
}
