/*
 * Creates a session or a listener through one of several child factories, one per route address.
 * createSession splits the options into one part per child, adds each usable child's priority to
 * that part's cost, and sends the call to the cheapest child. createBase makes one Acceptor,
 * builds a listener for each child with that acceptor as context, and only then calls init on the
 * acceptor with the listeners and a refresh task. Equality and the hash code depend only on the
 * route key.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.xml.XmlNode;

/**
 * A factory with several routes; a session is created through the cheapest usable route.
 */
public final class ChooseRoute extends ComponentMapper {

    /**
     * The addresses of the routes.
     */
    public final AddressSet routeKey;

    /**
     * The factories for generating the routes.
     */
    public final ComponentMapper[] children;
    /**
     * Set once from the route key's hash, so it agrees with isValidValue, which compares only
     * route keys.
     */
    private final int cachedHash;

    /**
     * Takes the route key from the children and sets no properties.
     */
    public ChooseRoute(final ComponentMapper[] children) {
        this(AddressSet.of(children), children, null);
    }

    /**
     * Creates a branching factory.
     *
     * @param lane The addresses of the routes.
     * @param children The children.
     * @param props The properties.
     */
    ChooseRoute(final AddressSet lane, final ComponentMapper[] children, final MapCollection props) {
        super(props);
        this.routeKey = lane;
        this.children = children;
        this.cachedHash = lane.hashCode();
    }

    @Override
    public ComponentMapper withProperties(TransformContext ps) {
        final AddressSet oldKey = ps.map(this.routeKey);
        final MapCollection newProps = ps.computeMap(this);
        
        // A reference comparison: a mapping that returns equal but new objects still builds a new
        // instance.
        if (oldKey == this.routeKey && newProps == this.properties) {
            return this;
        } else {
            ComponentMapper[] mappedChildren = new ComponentMapper[oldKey.count()];
            oldKey.setEntries(mappedChildren);
            return new ChooseRoute(oldKey, mappedChildren, newProps);
        }
    }

    @Override
    protected boolean isValidValue(final Object other) {
        // Children and properties are not compared, so two choices with the same route key match.
        if (!(other instanceof ChooseRoute)) {
            return false;
        } else {
            return ((ChooseRoute) other).routeKey.equals(this.routeKey);
        }
    }

    @Override
    public int hashCode() {
        return this.cachedHash;
    }

    /**
     * Always null, so getParent also returns null for a choice.
     */
    public ComponentMapper defaultChild() {
        return null;
    }

    public ComponentMapper[] getChildren() {
        return children;
    }

    @Override
    public int getPriority() {
        // With no routes the priority is 9999, the same as the starting cost in createSession, so
        // it can never beat a real route.
        if (children.length == 0) {
            return 9999;
        }
        return children[0].getPriority();
    }

    /**
     * The kind of the first route; a choice without routes is of kind 0.
     */
    @Override
    public int getKind() {
        if (children.length == 0) {
            return 0;
        }
        return children[0].getKind();
    }

    /**
     * Writes the children in braces separated by slashes; two children a and b render as {a/b}.
     */
    public prirono.util.TextAppender renderTo(final prirono.util.TextAppender buf) {
        buf.appendChar('{');

        for (int i = 0; i < children.length; i++) {
            if (i != 0) {
                buf.appendText("/");
            }
            children[i].renderTo(buf);
        }

        return buf.appendText("}");
    }


    @Override
    protected XmlNode fromMap(final HashMap properties) {
        return new XmlNode("choose", properties, this.routeKey.buildXmlTree());
    }

    @Override
    public Listener createBase(final SocketSystem component) {
        // The acceptor is made first because each child listener is created with it as its
        // context.
        final Acceptor acceptor = new Acceptor(component, this);

        Listener[] entries = new Listener[children.length];
        for (int i = 0; i < children.length; i++) {
            entries[i] = children[i].createWithContext(component, acceptor);
        }

        // init runs after every child listener exists, so the refresh task sees the full array.
        acceptor.init(entries, new RouteRefreshTask(this, entries, acceptor));
        return acceptor;
    }


    @Override
    public ConnectingStream createSession(final SocketSystem component, final ConnectOptions call, final prirono.util.OctoBuffer timer) {
        ComponentMapper nextFactory = null;
        ConnectOptions selectedContext = null;

        if (call != null) {
            // Gives one options entry per child; a null entry marks that child as unusable for
            // this call.
            ConnectOptions[] subcontexts = call.expandTo(children.length);
            int selectedCost = 9999;
            for (int i = 0; i < this.children.length; i++) {
                if (subcontexts[i] != null) {
                    // For priorities 3 and 5 with costs 4 and 1, the totals are 7 and 6, so the
                    // second child wins. The test is strict, so on a tie the earlier child stays
                    // selected, and a total of 9999 or more is never chosen.
                    final int innerCost = children[i].getPriority() + subcontexts[i].getCost();
                    if (innerCost < selectedCost) {
                        nextFactory = children[i];
                        selectedContext = subcontexts[i];
                        selectedCost = innerCost;
                    }
                }
            }
        }

        // Reached when call is null, every entry is null, or no total is below 9999. A stream that
        // has already failed with status 40027 is returned instead of null.
        if (selectedContext == null) {
            final ConnectingStream conn = new ConnectingStream(component, this);
            conn.failWithStatus(40027);
            return conn;
        } else {
            return nextFactory.createSession(component, selectedContext, timer);
        }
    }

    @Override
    public ConfigNode getParent() {
        return defaultChild();
    }

    @Override
    public ConfigNode[] getChildNodes() {
        return getChildren();
    }
}
