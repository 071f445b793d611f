/*
 * Exposes a value together with a ChildCompletable.
 */
package prirono.syncexec2;

public interface ResultHolder {
    Object getValue();

    ChildCompletable getChild();
}
