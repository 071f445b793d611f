package prirono;

/**
 * The dispatch helper HttpDispatcher shares between all its instances.
 */
public final class DefaultDispatchHelper implements DispatchHelper {

    DefaultDispatchHelper() {
    }
}
