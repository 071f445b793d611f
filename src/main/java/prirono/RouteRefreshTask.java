/*
 * Each child of the route is compared with the channel its matching listener reports now. Only
 * when one differs is a rebuilt route, with the old properties, given to the acceptor. The old
 * route and its children array are never modified.
 */
package prirono;

// Here the routes are examined and, if they have changed, a new
// ChooseRoute is created with the new routes.
public class RouteRefreshTask implements Runnable {
    final ChooseRoute route;

    private final Listener[] routes;

    private final Acceptor acceptor;

    RouteRefreshTask(ChooseRoute chooseRoute, Listener[] routables, Acceptor acc) {
        this.route = chooseRoute;
        this.routes = routables;
        this.acceptor = acc;
    }

    public void run() {
    	boolean changed = false;
    	final ComponentMapper[] newRoutes = this.route.children.clone();

        // A change is found by identity, not equals, and the routes array must be at least as long
        // as children.
        for ( int t = 0; t < this.route.children.length; t++ ) {
        	ComponentMapper tmp = this.routes[ t ].getChannel();
            if ( tmp != this.route.children[ t ] ) {
            	changed = true;
                newRoutes[ t ] = tmp;
            }
        }

        if ( changed ) {
        	final ChooseRoute update = new ChooseRoute(
                    AddressSet.of( newRoutes ),
                    newRoutes,
                    this.route.properties );
            this.acceptor.setEndpoint( update );
        }
    }
}
