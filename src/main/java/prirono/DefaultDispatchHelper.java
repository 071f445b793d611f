package prirono;

/**
 * The dispatch helper HttpDispatcher shares between all its instances.
 */
public final class DefaultDispatchHelper implements DispatchHelper {

    DefaultDispatchHelper() {
    }

    /**
     * A request that no service is bound for is answered 404.
     */
    public void accept(HttpRequest request) {
        request.notFound();
    }
}
