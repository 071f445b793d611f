/*
 * Accepts HTTP stream handshakes. Each incoming request gets a new id, an optional
 * magic-plus-version prefix is read from its body, and a 200 reply carries the id and the agreed
 * version. An HttpStreamSocket is then built from the current transport, a client transport for
 * the peer's host and port, and a peer address made by appending the id to the current endpoint
 * path, and it is handed to handle. updateEndpoint switches the current transport to the new
 * address with its /init suffix removed.
 */
package prirono;

import prirono.util.ByteUtils;
import prirono.util.DataReader;
import prirono.util.EndOfBufferException;
import prirono.util.OctoBuffer;
import prirono.util.SharedRandom;
import prirono.util.StringUtil;

public final class SocketAddressHttpStream extends Acceptor
    implements ChannelRegistry
{
    SocketAddressHttpStream(HttpStreamTransport initialStream,
                               SocketSystem system,
    			     HttpAddress rssAddress)
	{
            super(system, initialStream);
	    this.initialStream=initialStream; socketSystem = system;
	    rss = rssAddress;
	    current = initialStream;
	    // Ids start at a random int and go up by one per request.
	    counter = SharedRandom.random.nextInt();
	}

    @Override
    protected void updateEndpoint(ConfigNode next)
    {
	// The rss address itself needs no change.
	if (next==rss) return;
	HttpAddress address = (HttpAddress)next; String s = address.path;
	if (!s.endsWith("/init"))
	    {Assert.checkSoft(false,
		"prirono.socket3.stream.http.SocketAddressHttpStream.java(SocketAddressHttpStream.java:196)");}
	// Exactly five characters are cut from the end, e.g. /s/init becomes /s; a path without /init
	// still loses five characters after the soft assertion.
	address = address.withPath(StringUtil.chopEnd(s,
				"/init".length()));
	current = new HttpStreamTransport(address, initialStream.properties);
	setEndpoint(current);
    }

    private long nextId() {
	return counter++;
    }

    @Override
    public void onValue(HttpRequest r) {
	long id = nextId();
	// Masking with all ones changes nothing; the cast keeps the low 32 bits, so id 4294967297
	// gives 1.
	int id32 = (int)((id)&(~0L));

        HttpRequestHeader header = r.getSession();
        int protocolVersion = 1; OctoBuffer payload=null;
        DataReader body = header.getBodyStream();
        // the body may start with the init magic followed by the protocol version
        if (body.length()>HttpStreamTransport.getInitPayload().length)
        {
            try {

        // A match means the magic is skipped and the version is read from the next byte.
        if (ByteUtils.bytesEqual(body.bytes(0,
                    HttpStreamTransport.getInitPayload().length),
                    HttpStreamTransport.getInitPayload())) {
            body.skip((long)HttpStreamTransport.getInitPayload().length);
            protocolVersion = body.readUnsignedByte();
        } else {
            if (body.intAt(0)==1861205949)
            {
                Log.log(this+" : magic bytes seems to have been recoded"+
                " from Latin-1 to UTF-8",  5,
                    "httpstream");
            }
        }
            } catch (EndOfBufferException e)
            {
                Log.log("Error in SocketAddressHttp11Stream handshake with "+
            r.getInput().toString(), 10, "httpstream");
        	// A body that ends before the version byte is answered as not found.
        	r.notFound();
        	return;
            }
        }

        // The version is capped at 2, so a version of 5 becomes 2, and anything below 1 is rejected.
        protocolVersion = Math.min(protocolVersion, 2);

        if (protocolVersion<1)
        {
            Log.log("Error in SocketAddressHttp11Stream handshake with "+
            r.getInput().toString()+", illegal protocol version", 10,
		"httpstream");
        	r.notFound();
        	return;
        }

        payload = new OctoBuffer();
        // The payload holds the decimal id as a prefixed string, then one version byte, then the
        // 32-bit id.
        payload.writePrefixedString(Long.toString(id));
        payload.writeByte(protocolVersion);
        payload.writeInt(id32);

        String version = r.getSession().getVersion();
        // The reply uses HTTP/1.1 only when the request's version is HTTP/1.1, in any case;
        // anything else, including no version, gets HTTP/1.0.
        boolean httpis11 = version!=null && version.equalsIgnoreCase(
        	"HTTP/1.1");
        HttpResponseHeader reply = new HttpResponseHeader();
        reply.setStatusCode(200);
        reply.setProtocol(httpis11?"HTTP/1.1":"HTTP/1.0" );
        reply.setHeader(HeaderName.CACHE_CONTROL, "no-cache");
        reply.setContentType("application/octet-stream");
        reply.setBody(payload);

        HostPort2 addr = r.getInput().getLeafType();
        r.send(reply);

        HttpAddress peerAddress=current.endpoint
            .withPath(current.endpoint.path+
                                              "/"+id);
        HttpStreamTransport clientTransport = new HttpStreamTransport(new HttpAddress(
            addr, "/(client)", "http://"+addr.toString() ));

        HttpStreamSocket hs = new HttpStreamSocket(socketSystem.component,
                                                       current ,
                                                       clientTransport ,
                                                 socketSystem, peerAddress, body,
                                                   httpis11, protocolVersion, id32);
        handle(null , hs);
    }

    /**
     * Returns 1048576 for every feed id.
     */
    public int lookupId(String feedId) {return 1024*1024;}

    HttpStreamTransport current;

    private long counter;
    final HttpStreamTransport initialStream;
    private final SocketSystem socketSystem;
    private final HttpAddress rss;
}
