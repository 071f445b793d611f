/*
 * Cancellable whose cancel() advances one step of an HTTP read. While the header is unfinished, it
 * reads and parses one byte at a time. It then reads up to 32768 body bytes and feeds them to the
 * parser. It finishes the operation with 40001 once nothing remains, with 40103 on end of stream,
 * and with 40104 on a parse error. Read bytes are charged to the counter when one is set.
 */
package prirono.syncexec2;

import prirono.Cancellable;
import prirono.Log;
import prirono.util.ContextException;

public class HttpReadCallback implements Cancellable {
	
	HttpReadCallback( HttpReadOperation main) {
		operation = main;
	}

	final HttpReadOperation operation;
	public void cancel()
	{
		final HttpReadOperation op = operation;
		if( HttpReadOperation.isReadingHeader(op))
		{
			// read the header one byte at a time
			while( !HttpReadOperation.getParser(op).isHeaderDone())
			{
				if( HttpReadOperation.getChannel(op).read( HttpReadOperation.getBuffer(op), 1) == -1)
				{
					HttpReadOperation.finish( op, 40103);
					return;
				}
				// An empty buffer after a read means no byte is available now, so cancel() returns
				// and the header resumes on a later call.
				if( HttpReadOperation.getBuffer(op).isEmpty()) 
					return;
				if( HttpReadOperation.getCounter(op) != null)
					HttpReadOperation.getCounter(op).consume( 1);
				try { HttpReadOperation.getParser(op).parse( HttpReadOperation.getBuffer(op).readByte()); } catch( ContextException e)
				{
					Log.log( e, "Parsing http failed", 20, "OpReadHttp");
					HttpReadOperation.finish( op, 40104);
					return;
				}
			}
		}
		long todo = HttpReadOperation.getParser(op).remaining();
		if( todo == 0) 
		{
			HttpReadOperation.finish( op, 40001);
			return;
		}
		int didRead = HttpReadOperation.getChannel(op).read( HttpReadOperation.getBuffer(op), (int) (todo == -1 ? 32768 : Math.min( todo, 32768)));
		if( didRead == -1)
		{
			// With an unknown length and a finished header, end of stream ends the body normally
			// (40001). Any other end of stream gives 40103.
			if( HttpReadOperation.getParser(op).isHeaderDone() && todo == -1)
				HttpReadOperation.finish( op, 40001);
			else
				HttpReadOperation.finish( op, 40103);
			return;
		}
		if( HttpReadOperation.getCounter(op) != null)
			HttpReadOperation.getCounter(op).consume( didRead);
		// parse what was read
		try { HttpReadOperation.getParser(op).parse( HttpReadOperation.getBuffer(op)); } catch( ContextException e)
		{
			Log.log( e, "Parsing http failed", 20, "OpReadHttp");
			HttpReadOperation.finish( op, 40104);
			return;
		}
		// The check is repeated after parsing, so a read that supplies the last body byte finishes
		// at once.
		if( HttpReadOperation.getParser(op).remaining() == 0)
		{
			HttpReadOperation.finish( op, 40001);
			return;
		}
		return;
	}


}
