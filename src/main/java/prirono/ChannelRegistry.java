/*
 * Value listener that also maps names to integer ids and takes HTTP requests.
 */
package prirono;

public interface ChannelRegistry extends ValueListener {
    int lookupId(String name);

    void onValue(HttpRequest request);
}
