/*
 * Handles the end of reading the HTTP response header for a client stream socket. A socket already
 * shut down is left alone. A failed HTTP stream is relayed to the socket, and a missing header or
 * a status other than 200 shuts it down with code 40104. On 200 it extends the socket URL with the
 * stored path, marks the socket active and connected, and passes any read handler to the
 * transport. It then schedules the finish task after 5000 ms, with a shutdown hook that cancels
 * it.
 */
package prirono;

import prirono.syncexec2.StatusSource;

public class HeaderReadTask implements Runnable {
    final Http10ClientStreamSocket socket;

    HeaderReadTask(Http10ClientStreamSocket obj) {
        this.socket = obj;
    }

    public void run() {
        if ( this.socket.isShutdown() ) {
            return;
        }

        if ( !Http10ClientStreamSocket.getHttpStream( this.socket ).isOk() ) {
            Log.log(
                    "We shutdown " + this.socket
                    + " because essential object "
                    + Http10ClientStreamSocket.getHttpStream( this.socket )
                    + " shutdown with status "
                    +
                    Http10ClientStreamSocket.getHttpStream( this.socket ).status(),
                    10,
                    "http10cc" );
            // Passes the failed stream itself to relayGd instead of the fixed code 40104 used
            // below.
            Http10ClientStreamSocket.relayGd( this.socket,
                    Http10ClientStreamSocket.getHttpStream( this.socket ) );
            return;
        }

        if ( !Http10ClientStreamSocket.getHttpStream( this.socket ).hasHeader() ) {
            Log.log( "We shutdown " + this.socket
                             + " because object "
                             + Http10ClientStreamSocket.getHttpStream( this.socket )
                             + "shutdown but no header was read from "
                             + this.socket.getRoot(),
                             10, "http10cc" );
            Http10ClientStreamSocket.shutdownWithCode(
                    this.socket,
                    40104 );
            return;
        }
        HttpResponseHeader reply = Http10ClientStreamSocket.getHttpStream( this.socket ).getResponse();

        if ( reply.getStatusCode() == 200 ) {
            Log.log(
                    this.socket
                    + " received write header\n"
                    + reply
                    + "\n from " + this.socket.getRoot(), 15, "http10cc" );

            final String rcAssignedIdHeader = reply.getHeader( Http10Transport.clientIdHeader );
            // An absent or empty header keeps the path already stored on the socket.
            if ( rcAssignedIdHeader != null
                    && rcAssignedIdHeader.length() > 0 ) {
                Http10ClientStreamSocket.setPath( this.socket, rcAssignedIdHeader );
            }

            // Adds one segment to the URL: path /a with stored path b becomes /a/b.
            Http10ClientStreamSocket.setUrl(
                    this.socket,
                    Http10ClientStreamSocket.getUrl( this.socket )
                            .withPath(
                                Http10ClientStreamSocket.getUrl( this.socket ).path
                                        + "/" + Http10ClientStreamSocket.getPath( this.socket ) ) );

            Http10ClientStreamSocket.setActive( this.socket, true );
            this.socket.connected = true;

            // A null handler is skipped, so the transport's handler is only replaced when the
            // socket holds one.
            if ( this.socket.readHandler != null ) {
                Http10ClientStreamSocket.getTransport( this.socket ).setReadHandler(
                        this.socket.readHandler );
            }

            // Schedule the timeout check
            this.socket.getExecutor().schedule(
                    5000L,
                    Http10ClientStreamSocket.getFinishTask( this.socket ) );
            // The cancellation is registered as a shutdown hook, so shutting the socket down also
            // cancels the scheduled finish task.
            this.socket
                    .addShutdownHook(
                            this.socket.getExecutor().cancellation(
                            Http10ClientStreamSocket.getFinishTask( this.socket ) ) );
        } else {
            Log.log(
                    this.socket
                    + " received\n"
                    + reply
                    + "\n from " + this.socket.getRoot()
                    + " but expected 200 OK - shutdown.", 10, "http10cc" );
            // Any status other than 200, including other 2xx codes, ends the connection with the
            // same code as a missing header.
            Http10ClientStreamSocket.shutdownWithCode(
                    this.socket,
                    40104 );
        }
    }
}
