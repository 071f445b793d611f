/*
 * Tries to parse all bytes buffered so far as XML. On success it stores the parsed tree on the
 * probe channel and checks flag 40001. A parse failure is taken to mean the document is still
 * incomplete, so a new read is started and relayed with the same pending task.
 */
package prirono;

import prirono.syncexec2.ReadOperation;
import prirono.util.ContextException;
import prirono.util.xml.XmlParser;

/*
    The task to retry reading
*/
public class ReadRetryTask implements Runnable {
	final ReceiveDataTask connection;
	private final PendingTask pendingRead;
	ReadRetryTask(ReceiveDataTask connection, PendingTask pendingRead) {
		this.connection = connection;
		this.pendingRead = pendingRead;
	}

	public void run() {
		if (PureTcpProbe.debugEnabled())
			PureTcpProbe.debugLogOf(ReceiveDataTask.getChannel(connection), "Now read "+pendingRead.owner.getBuffer().digestLength()+" bytes");
		try {
			PureTcpProbe.setXmlInfo(ReceiveDataTask.getChannel(connection), XmlParser.parse(pendingRead.owner.getBuffer().toByteArray()));
			PureTcpProbe.checkFlag(ReceiveDataTask.getChannel(connection), 40001);
		} catch (ContextException f) { // The data read so far could not be parsed; read more
			if (PureTcpProbe.debugEnabled())
				PureTcpProbe.debugLogOf(ReceiveDataTask.getChannel(connection), "Exception caught - we assume that this is because we have more reading to do.");
			// The new read uses the existing buffer, so the bytes already read are kept and the
			// next parse sees everything received so far.
			pendingRead.owner = new ReadOperation(PureTcpProbe.getTransport(ReceiveDataTask.getChannel(connection)), pendingRead.owner.getBuffer(), 1, 9999);
			PureTcpProbe.relayWithTask(ReceiveDataTask.getChannel(connection), pendingRead.owner, pendingRead.task);
		} 
	} 
}
