/*
 * Pairs a status code with a result value; DnsLookupTask returns Outcome.DONE as one.
 */
package prirono.syncexec2;

public interface CompletionResult {

    int getStatusCode();

    Object getResultValue();


}
