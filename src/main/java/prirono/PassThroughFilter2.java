/*
 * Connection policy that accepts outbound connections and rejects inbound ones, ignoring the port
 * and the reply.
 */
package prirono;

public class PassThroughFilter2 implements ConnectionPolicy {
    PassThroughFilter2(){}
    @Override
    public boolean decide(boolean isOutbound, int port, HttpResponseHeader reply) {
        return isOutbound;
    }
}
