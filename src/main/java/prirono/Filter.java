package prirono;

/**
 * Marks a filter an HTTP loader passes its request through.
 */
public interface Filter {

	/**
	 * Sees the response header before the body is read; false stops the loading.
	 */
	boolean preview(HttpResponseHeader response);
}
