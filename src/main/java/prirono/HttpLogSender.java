package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.AttributeParser;
import prirono.util.BackoffSequence;
import prirono.util.BinaryData;
import prirono.util.ByteArray;
import prirono.util.Event;
import prirono.util.GeometricSequence;
import prirono.util.RandomUtil;
import prirono.util.StringUtil;
import prirono.util.SyncBoolean;
import prirono.util.SyncCounter;
import prirono.util.xml.XmlNodeBase;

/**
 * The LogSender serializes and compresses the log and sends the batches as
 * http posts to an prirono log server.
 **/
public final class HttpLogSender extends LogSender {

    /**
     * Shared by all instances so each owned component gets a distinct name suffix.
     */
    private static final SyncCounter sessionIdGen = new SyncCounter();
    /**
     * Starts open; cleared once by shutdown or releaseResources, and that clear is what ends the
     * sender loop and backoff waits.
     */
    private final SyncBoolean sendGate = new SyncBoolean( true );
    private final Waitable connectWaiter = Waitable.create( this, "connect waiter" );
    private final SyncTSComponent syncComponent;
    /**
     * Only an owned component is shut down in releaseResources; a component taken from settings is
     * left running for its other users.
     */
    private final boolean ownsComponent;
    private Endpoint logSink;
    private final ByteArray batchBuffer = new ByteArray( 1024 );

    public HttpLogSender( AbstractSettings sett,
                          Endpoint sink,
                          TimeSource timeSrc,
                          XmlNodeBase xmlConfig )
    {
        super( "HttpLogSnd", timeSrc );
        logSink = sink;
        state = new LogSenderState( sett, timeSrc );
        // Offset between wall-clock time and the time source, fixed once at construction.
        state.timeOffset = System.currentTimeMillis() - timeSrc.getTimestamp();

        // Create sync stuff
        if ( sett.getBackgroundComponent() == null ) {
            syncComponent =
                SyncTSComponent.create( sett, "HttpSender_" + sessionIdGen.incrementAndGetValue(), 2 );
            syncComponent.start();
            ownsComponent = true;
        } else {
            syncComponent = sett.getBackgroundComponent();
            ownsComponent = false;
        }

        configure( sink.timestamp(),
             sett.getNodeId(),
             sink.name(),
                "131001A@head" );

        loadConfig( xmlConfig, sett );

        Log.log( "NORMAL logs are send to " + StringUtil.arrayToString( state.dnsNames ), 12, "HttpLogSn2" );
    }

    /**
     * Closes the send gate before stopping an owned component, so no new waits or sends start on
     * it.
     */
    private void releaseResources() {
        sendGate.getAndSetValue( false );
        if ( ownsComponent ) {
            syncComponent.shutdown();
        }
    }

    /** Will try to send all the logs, then shutdown */
    public void stopSending() {
        // Only sets the request and wakes the sender; the sender loop reads the flag and skips its
        // interval wait, so pending logs go out at once.
        synchronized ( sendLock ) {
            state.stopRequested = true;
            sendLock.wakeAll();
        }
    }

    /** Asks for a new log server and wakes the sender */
    public void forceStop() {
        // Also sets renewRequested, so the woken sender looks up a new log server before its next
        // batch.
        synchronized ( sendLock ) {
            state.renewRequested = true;
            state.stopRequested = true;
            sendLock.wakeAll();
        }
    }

    @Override
    protected String getLogServerId() {
        Object serviceId = syncComponent.getEnvironment().getAttribute( "suav" );
        return (String) serviceId;
    }

    /**
     * Runs once: getAndSetValue returns false on later calls, which then return at once.
     */
    public void shutdown() {
        if ( !sendGate.getAndSetValue( false ) ) {
            return;
        }

        Log.log( "Shutdown called on http sender for NORMAL", 20, "HttpLogSn2" );
        // Wakes any backoff wait first, so a sender sleeping up to its backoff limit sees the
        // closed gate without delay.
        wakeWaiter();
        stopSending();

        // Each of the five flush waits takes up to this delay: at most 5 s normally, or 15 s when
        // the application is exiting.
        long delay = 1000;
        if ( AppState.isExiting() ){
            delay = 3000;
        }

        long startTime = timeSource.getTimestamp();
        for ( int i = 0; i < 5; i++ ) {
            waitForFlush( delay );
        }
        long duration = timeSource.getTimestamp() - startTime;
        Log.log( "Final NORMAL http log flush took " + duration + " ms", 15, "HttpLogSn2" );
    }

    @Override
    protected void wakeWaiter() {
        synchronized ( connectWaiter ) {
            connectWaiter.notifyAllWaiters();
        }
    }

    /**
     * Returns false without waiting when the gate is closed, so callers can stop retrying.
     * Otherwise it waits 10 ms plus a random part below backoffTime. For example, 100 gives 10 to
     * 109 ms. Zero or negative gives exactly 10 ms.
     */
    private boolean waitBackoff( long backoffTime ) {
        int delayTime = Math.max( 0, (int) backoffTime );
        synchronized ( connectWaiter ) {
            if ( !sendGate.getValue() ) {
                return false;
            }
            // wobble the backoff time a little bit
            connectWaiter.waitFor( 10 + ( delayTime > 0 ? RandomUtil.random.nextInt( delayTime ) : 0 ) );
        }
        return true;
    }

    /**
     * Blocks until the lookup task ends. Returns null, never an empty array, when no server was
     * found.
     */
    private OctoURL[] findLogServers( OctoURL[] dnsNames ) {
        // Async find available logservers
        final Event jobEnded = new Event();
        final CircularArrayList availableServers = new CircularArrayList();
        syncComponent.execute( false, new FindLogServersTask( this,
                dnsNames,
                availableServers ),
                           jobEnded );

        // Wait for result
        jobEnded.await();

        if ( availableServers.size() == 0 ) {
            return null;
        }

        OctoURL[] logServersChoosen = new OctoURL[ availableServers.size() ];
        availableServers.keys( logServersChoosen );
        return logServersChoosen;
    }

    /**
     * Blocks until the task completes. Returns null on any failure, after logging whether the task
     * reported an error or gave no result at all.
     */
    private HttpResponseHeader sendLogRequest( OctoURL logServer,
                                                  HttpRequestHeader httpHeader )
    {

        final HttpResponseHeader[] responseResult = new HttpResponseHeader[1];
        final CompletionResult[] errorResult = new CompletionResult[1];
        final Event connectEnded = new Event();
        httpHeader.setHost( logServer.getHost() );
        httpHeader.setFile( logServer.getPath() );
        final ConnectOptions address = logSink.address();

        syncComponent.execute( false, new SendLogRequestTask( this,
                logServer, address, httpHeader, errorResult,
                responseResult ),
                           connectEnded );


        connectEnded.await();
        if ( responseResult[0] == null ) {
            if ( errorResult[0] == null ) {
                Log.logKeyed(
                    "Hmm, synctscomponent failed? " + syncComponent.status(),
                    100,
                    "HttpLogSn2", "httplogsender2NoComponent" );
            } else {
                Log.logKeyed(
                    "Failed getting log response: " + errorResult[0],
                    100,
                    "HttpLogSn2", "httplogsender2NoResponse" );
            }
        }
        return responseResult[0];
    }


    /**
     * Loops until a server answers 200 with an prirono response; returns true then. Returns
     * false only when a backoff wait is refused because the gate is closed. While exiting, one
     * extra round is allowed first.
     */
    private boolean renewLogServer() {

        // Backoff between retries
        BackoffSequence waitBackoff1 = new GeometricSequence( 100, 2, 5000, 900000 );
        boolean triedDnsLookup = false;

        // Use the same body several times
        ByteArray httpReusableHeader = emptyBatch();

        // Keeps the last known server list when a lookup finds nothing, so an empty result never
        // wipes the servers.
        for ( ;; ) {

            // Try to get log servers from dns
            OctoURL[] newLogServers = findLogServers( state.dnsNames );

            // If we actually got some, use those
            if ( newLogServers != null && newLogServers.length != 0 ) {
                state.logServers = newLogServers;
            }

            if ( state.logServers.length == 0 ){

                long backoffTime = waitBackoff1.getStartTime();
                Log.log( "Sleeps max " + backoffTime
                            + " ms before retrying dns lookup log servers:" + StringUtil.arrayToString( state.dnsNames ),
                            20, "HttpLogSn2" );

                if ( !waitBackoff( backoffTime ) ) {
                    if ( !triedDnsLookup && AppState.isExiting() ) {
                        triedDnsLookup = true;
                        continue;
                    }
                    return false;
                }
                continue;
            }

            // This list grows during the loop as redirect targets are inserted, so size() is read
            // fresh each pass.
            final CircularArrayList availableServers = serverList();

            // Keep cycling through the same servers
            for ( ;; ) {

                for ( int i = 0; i < availableServers.size(); i++ ) {
                    OctoURL logServer = (OctoURL) availableServers.get( i );

                    Log.logSelf( "Attempting to use the new logserver: " + logServer,
                                        20, "HttpLogSn2" );

                    // we'll reuse the request for waiting in the queue. make
                    // sure its sequence is always 0
                    HttpRequestHeader httpHeader = createRequest( httpReusableHeader );
                    httpHeader.setHeader( PrironoHeaders.sequenceHeader, "0" );

                    HttpResponseHeader httpResponse = sendLogRequest( logServer, httpHeader );

                    if ( httpResponse != null ) {
                        // Taken before the status checks so the offsets use the time closest to
                        // when the reply arrived.
                        long currentLocalTime = timeSource.getTimestamp();
                        boolean currentRunningFlag = timeSource.isReady();
                        if ( httpResponse.getStatusCode() == 200
                            || httpResponse.getStatusCode() == 302 ) {
                            // Code 200 ok
                        } else {
                            Log.logSelf( "Server " + logServer
                                                + " responded with code " + httpResponse.getStatusCode(),
                                                20, "HttpLogSn2" );
                            // Any status other than 200 or 302 moves on to the next server.
                            continue;
                        }

                        if ( !LogUtil.isPrironoResponse( httpResponse ) ) {
                            Log.logKeyed( logServer + " is not prirono's:\n[" + httpResponse + "]",
                                        10, "HttpLogSn2", "notoctoshapes" );
                            continue;
                        }

                        // Code 302 from a log server means, we might try some other
                        if ( httpResponse.getStatusCode() == 302 ) {
                            OctoURL redirectFrom = AttributeParser.parseUrl( httpResponse.getHeader( HeaderName.LOCATION ), null );
                            if ( redirectFrom != null ) {
                                // Add new server right after the current one
                                OctoURL[] redirectTos =
                                    findLogServers( new OctoURL[]{redirectFrom} );
                                if ( redirectTos != null ) {
                                    for ( int j = 0; j < redirectTos.length; j++ ) {
                                        if ( !availableServers.containsKey( redirectTos[j] ) ) {
                                            // Putting the target at i + 1 makes it the next one
                                            // tried. The containsKey check stops repeated
                                            // redirects from adding the same server twice.
                                            availableServers.insert( i + 1, redirectTos[j] );
                                        }
                                    }
                                }
                                continue;
                            }
                            Log.log( "Logserver " + logServer
                                                + " gave strange redirect response " + httpResponse,
                                               5, "HttpLogSn2" );
                            // A 302 never selects its own server; it only adds the target, or is
                            // skipped when the Location cannot be parsed.
                            continue;
                        }

                        // Update offsets!
                        updateOffsets( logServer, httpResponse.getServerTime(),
                                currentLocalTime, currentRunningFlag );

                        // Save the ipp from the host header, if there is one
                        String ipp = httpResponse.getHeader( HeaderName.HOST );
                        if ( ipp != null ) {
                            try {
                                // A bad Host value is logged and ignored; it does not reject a
                                // server that is otherwise good.
                                reportedAddress.set( IpPort.parse( ipp ) );
                            } catch ( Exception ex ) {
                                Log.logError( ex, "Log Server responded with bad octoipp. Ignored.", 12, "HttpLogSn2" );
                            }
                        }

                        storeMetadata( httpResponse );
                        failureCounter.reset();
                        state.currentServer = logServer;
                        state.sentSinceRenew = false;
                        state.renewRequested = false;

                        state.serverFoundTime = timeSource.getTimestamp();
                        // A newly chosen server makes the next batch restart its sequence
                        // numbering.
                        state.resetSequence = true;
                        return true;

                    } // If server didn't refuse us

                } // Aggregated loop over servers

                long backoffTime = waitBackoff1.getStartTime();
                Log.log( "Tried all log servers. Sleeps max " + backoffTime
                                + " ms before retrying finding a " + "NORMAL" + " server",
                                12, "HttpLogSn2" );


                // OK, try to sleep a bit
                if ( !waitBackoff( backoffTime ) ) {
                    if ( !triedDnsLookup && AppState.isExiting() ) {
                        triedDnsLookup = true;
                        continue;
                    }
                    return false;
                }
            } // Retry the same servers
        } // Renew server forever
    }


    /**
     * Returns the response body on a 200 prirono reply. Returns null once the sender is stopped
     * and its final attempt fails, or when no server can be renewed.
     */
    private BinaryData sendBatch( final ByteArray transportableLogBatch ) {
        // Starts at 500 ms and doubles each resend.
        final BackoffSequence renewStartRenewBackoffTime = new GeometricSequence( 500, 2, 0, 30 * 60000 );

        // Cleared once the sender is stopped, so only one more attempt is made
        boolean keepTrying = true;

        for ( ;; ) {

            boolean renew = false;

            HttpRequestHeader httpHeader = createRequest( transportableLogBatch );
            HttpResponseHeader response = sendLogRequest( state.currentServer, httpHeader );

            // Here we can analyse the responses
            if ( response != null ) {
                final int responseCode = response.getStatusCode();
                if ( responseCode == 200 ) { // OK
                    if ( LogUtil.isPrironoResponse( response ) ) {
                        storeMetadata( response );
                        return response.getBody();
                    }
                    // Looks like an prirono server but not
                    Log.log( state.currentServer
                                        + " responded with http status codes 200, but is on longer prirono's" + "\n[\n" + response + "]\nData:"
                                        + response.getBodyString(),
                                     10, "HttpLogSn2" );
                    // A 200 reply without prirono markers is treated as a dead server, not as
                    // success.
                    renew = true;
                }

                // Should we try redirecting to another server
                if (    responseCode == 503    // Temporary failure
                        || responseCode == 403 // Permanent failure; forbidden
                        || responseCode == 404 // Permanent failure; not found
                        || responseCode == 302 ) { // Redirect
                    renew = true;
                }
            } // response != null

            // Checked before the gate, so after the gate closes there is exactly one more send, on
            // a renewed server.
            if ( !keepTrying ) {
                return null;
            }

            if ( !sendGate.getValue() ) {
                // Shutting down; renew and make one last attempt
                keepTrying = false;
                renew = true;
            }

            // Also renews when the backoff has expired, so a server that keeps failing without a
            // renew code is still replaced in the end.
            if ( renew || renewStartRenewBackoffTime.isExpired() ) {
                // Send failed or the current server is presumed dead;
                // Try to renew the connection with a new logserver.
                boolean couldRenew = renewLogServer();
                if ( !couldRenew ) {
                    return null;
                }
            }

            // Wait before resending
            waitBackoff( renewStartRenewBackoffTime.getStartTime() );
        } // Resend
    }


    /**
     * Sends batches until numEntries have been serialized, serialize returns 0, or a send or renew
     * gives up.
     */
    private void sendEntries( int numEntries ) {
        int totalAttempts = 0;
        Log.log( "Going to send " + numEntries + " entries. Local time: "
                            + System.currentTimeMillis(), 20, "HttpLogSn2" );

        while ( totalAttempts < numEntries ) {

            // Did anyone ask us to change logserver? Do we have to?
            if ( state.renewRequested ) {
                Log.log( "Asked to renew the logserver", 20, "HttpLogSn2" );
                if ( !renewLogServer() ) {
                    // no servers availible, quitting
                    return;
                }
            }

            // Serialize the logs
            final ByteArray transportableLogBatch = new ByteArray( 1024 );

            // batchBuffer is reused for every batch, so it is cleared before each serialize.
            batchBuffer.clear();
            int numSerialized = serialize( numEntries - totalAttempts,
                    batchBuffer, LogFormat.current() );

            // Nothing left to send
            if ( numSerialized == 0 ) {
                return;
            }

            // Counts entries serialized, not entries confirmed, so a later failed send still ends
            // the loop.
            totalAttempts += numSerialized;

            // Compress the serialized logs
            LogCompressor.compress( transportableLogBatch, batchBuffer, (byte) 1 );

            // Only logged; a batch over 4 MiB is still sent.
            if ( transportableLogBatch.size() > 4 * 1024 * 1024 ) {
                Log.log( "Too large log to send " + transportableLogBatch.size(), 12, "HttpLogSn2" );
            }

            // Do send post
            BinaryData dataFromLogServer =
                sendBatch( transportableLogBatch );

            // Check if someone stopped us
            if ( dataFromLogServer == null ) {
                return;
            }

            state.sentSinceRenew = true;
            state.lastSend.set( timeSource.getTimestamp() );
            // Drain the stalled channels
            while ( !stalledChannels.isEmpty() ) {
                final LogChannel retryChannel = ( LogChannel ) stalledChannels.poll();
            }

        } // Keep trying to send entries
    }

    @Override
    public void sendLogs() {

        // Some failsafe code
        if ( state.dnsNames == null || state.dnsNames.length == 0 ){
            Log.log( "No logservers setup in http log sender", 5, "HttpLogSn2" );
            logSink.report( new NoLogServers() );

            releaseResources();
            return;
        }

        // The sender sets the global log level to 12 before its first server lookup.
        Log.setLevel( 12 );

        if ( !renewLogServer() ) {
            Log.log( "HttpSender NORMAL is shutdown before finding any logservers (no logs sent at all): "
                    + StringUtil.arrayToString( state.dnsNames )
                    + "\nLogs received :" + this.entries.size(),
                    10, "HttpLogSn2" );
            releaseResources();

            return;
        }
        Log.log( "A NORMAL logserver is found: " + state.currentServer.getHost()
                        + ". Entrering sending loop.", 12, "HttpLogSn2" );


        // Send some logs. wait to be woken up at regular intervals or at shutdown/stop command
        while ( sendGate.getValue() ) {
            int numEntriesToSend;
            synchronized ( sendLock ) {
                if ( !state.stopRequested ) {
                    // Send every x minutes, or sooner
                    sendLock.await( Math.min( 60 * 60000, state.interval.get() ) );
                }
                // Read under the lock; it is read again below, since entries can arrive in
                // between.
                numEntriesToSend = this.entries.size();
            } // Wait for command or timeout

            // Renew the log server if asked to
            if ( state.renewRequested ) {
                Log.log( "Asked to renew the logserver", 20, "HttpLogSn2" );
                // The result is ignored; if renewal fails the loop checks the gate again.
                renewLogServer();
                continue;
            }

            // Skip if there is nothing worth sending yet
            if ( !shouldSend( numEntriesToSend ) ) {
                continue;
            }

            synchronized ( sendLock ) {
                // Update number of log entries in file
                numEntriesToSend = this.entries.size();
                state.updateMarker = 101;
            }

            sendEntries( numEntriesToSend );
        } // Sender loop

        // Runs after the gate closes, to flush the remaining entries. sendBatch then allows one
        // more attempt.
        Log.log( "Sending last batch of logs for " + "NORMAL", 15, "HttpLogSn2" );

        // Send what is left
        int numEntriesToSend;
        synchronized ( sendLock ) {
            numEntriesToSend = this.entries.size();
        }
        sendEntries( numEntriesToSend );

        releaseResources();
    }
}
