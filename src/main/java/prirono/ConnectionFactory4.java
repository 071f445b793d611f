package prirono;

/** Creates stream handlers. */
public interface ConnectionFactory4 {
	/**
	 * Builds a stream handler from the settings, connection settings and clock.
	 */
	StreamHandler create(Settings e, ConnectionSettings log, Clock tracker);
}
