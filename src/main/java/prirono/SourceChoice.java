package prirono;

/**
 * The way a SourceConnector chose to connect its source; the source's connect takes it.
 */
public interface SourceChoice {
}
