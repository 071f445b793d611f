/*
 * Connection list that is always empty: size is 0, and get throws NoSuchElementException for every
 * index.
 */
package prirono;

import java.util.NoSuchElementException;

public class EmptyRouteList extends ConnectionList {

    final EmptyProxyList owner;

    EmptyRouteList(final EmptyProxyList owner_) {
        this.owner = owner_;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public AddressSet get(final int index) {
        throw new NoSuchElementException();
    }
}
