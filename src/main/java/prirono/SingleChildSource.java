package prirono;

/**
 * A connection list with a single address set as its only entry.
 */
public final class SingleChildSource extends ConnectionList {
    private final AddressSet child;

    SingleChildSource(AddressSet child) {
        this.child = child;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public AddressSet get(int i) {
        if (i != 0) Assert.check(false, "Index " + i + " out of a single entry list");
        return child;
    }
}
