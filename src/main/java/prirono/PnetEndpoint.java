package prirono;

/**
 * Marks addresses inside a private network (pnet).
 */
public interface PnetEndpoint {
}
