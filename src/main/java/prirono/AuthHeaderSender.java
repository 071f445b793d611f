/*
 * Builds the authenticated request header for the owning proxy test, logs it when logging is on,
 * and sends its bytes over the owner's connection as one sequential operation, with the owner's
 * error task as the failure path.
 */
package prirono;

import prirono.syncexec2.OperationAttemptSequential;

    public class AuthHeaderSender implements Runnable
    {
        final HttpProxyTest owner;
        AuthHeaderSender(final HttpProxyTest o) {owner = o;}
        public void run ()
        {
            final HttpRequestHeader h
                =
            HttpProxyTest.buildRequest
                (owner,
                 false);

            // Checked first so the log text, header included, is only built when it will be
            // written.
            if (HttpProxyTest.isLogging(owner))
            {
                HttpProxyTest.logMessage
                    (owner,
                     new StringBuilder
                         ("sendAuthenticatedHeader")
                         .append(" [").append(HttpProxyTest.getServer(owner))
                         .append("]\n")
                         .append(h)
                         .toString());

            }

            HttpProxyTest.connectWith
                (owner,
                 new OperationAttemptSequential
                     (
                         HttpProxyTest.getConnection(owner),
                         h.toBytes()),
                 HttpProxyTest.getErrorTask(owner));
        }
    }
