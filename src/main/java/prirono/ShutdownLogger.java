/*
 * When run, logs the socket together with the counts of bytes read and written that
 * Http10ClientStreamSocket's static accessors report for it.
 */
package prirono;

/**
 * This is here to make a debug msg.
 */
public class ShutdownLogger implements Runnable {
    final Http10ClientStreamSocket socket;

    ShutdownLogger( Http10ClientStreamSocket u) {
        socket=u;
    }

    public void run() {
        Log.log(socket + " shutdown. Bytes read: "+Http10ClientStreamSocket.getReadBytes(socket)+", "
                     + "bytes written: "+ Http10ClientStreamSocket.getWrittenBytes(socket),
                15, "http10cc"
          );
    }

}
