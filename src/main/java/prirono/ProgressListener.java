package prirono;

/**
 * Follows the loading of an HTTP response body: told the number of body bytes read so far each
 * time more have arrived.
 */
public interface ProgressListener {

	void update(int bytesRead);
}
