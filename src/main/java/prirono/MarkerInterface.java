package prirono;

/**
 * Has no members.
 */
public interface MarkerInterface {
	// no contents
}
