package prirono;

/*
    Delivers a received datagram to the receiver of its connection, or drops it if there is none.
*/
public class DatagramDeliverTask implements Runnable {
	final ReceivedDatagram datagram;
	DatagramDeliverTask(ReceivedDatagram datagram) {
		this.datagram = datagram;
	}
	public void run() {
		Binder receiver = datagram.connection.getBinder();
		if (receiver == null) { // The receiver is gone; drop the datagram
			if (datagram.component.getTimerService().system.config.logEnabled)
				Log.logSelf("Dropping "+datagram.getHeader()+" --> "+datagram.connection.getConfigNode()+": No receiver configured", null, 15, "socksys");
			// The connection is cleared before recycling or hand-off, in both branches.
			datagram.connection = null;
			datagram.recycle();
		} else {
			datagram.connection = null;
			receiver.onResult(datagram);
		} 
	} 
	/**
	 * After run, connection is null, so this then prints "ReceivedDatagram.deliver(null)".
	 */
	public String toString() {
		return "ReceivedDatagram.deliver("+datagram.connection+")";
	} 
}
