/*
 * Yes/no decision from a keep flag, repeat count and response header.
 */
package prirono;

public interface ConnectionPolicy {

    final ConnectionPolicy DEFAULT = new DefaultConnectionPolicy();

    boolean decide(boolean maintain, int repeatCount, HttpResponseHeader state);
}
