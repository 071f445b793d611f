/*
 * Interface for a consumer of Metrics entries, with flush, start and shutdown calls.
 */
package prirono;

public interface LogHandler2 {
	void submit(Metrics entry);

	void flush();

	void start();

	void shutdown();
}
