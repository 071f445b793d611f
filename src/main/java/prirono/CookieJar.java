package prirono;

/**
 * Marks the cookies an HTTP loader sends and keeps.
 */
public interface CookieJar {
}
