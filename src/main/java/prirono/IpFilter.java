package prirono;

/**
 * Marker for the filter a ServiceListener bound through HttpDispatcher.bind keeps for the remote
 * addresses it serves.
 */
public interface IpFilter {
}
