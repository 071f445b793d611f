package prirono;

/**
 * A source of the current route for one branch of a route choice.
 */
public interface RouteSource {
    ComponentMapper current();
}
