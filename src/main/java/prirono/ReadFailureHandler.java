/*
 * Logs the status of the reader's failed operation, then finishes the reader with that same
 * operation cast to a ShutdownTarget.
 */
package prirono;

import prirono.syncexec2.ShutdownTarget;

public class ReadFailureHandler implements Runnable
{
    final HttpReader stream;ReadFailureHandler(HttpReader l){stream = l;}
    public void run()
    {
        Log.log("Reading msg failed with status "+HttpReader.getOperation(stream).getStatus(),10,
                "httpstream");
        HttpReader.finish(stream
            ,(ShutdownTarget)HttpReader.getOperation(stream));
    }
}
